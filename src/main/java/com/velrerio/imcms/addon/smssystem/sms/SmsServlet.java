/*
 * Handles a POST that prepares an SMS for a list of numbers. It collects numbers from selected
 * person ids and a free-text field, cleans them into destinations, and works out the client name
 * from the session or from a job. It then forwards everything as request attributes to a JSP. The
 * client name decides which gateway credentials ImSmsSender.getInstance picks. Each step is
 * appended to SmsServlet.txt under WEB-INF/logs. When no client is found, the servlet only logs
 * and produces no response body.
 */
package com.velrerio.imcms.addon.smssystem.sms;

import com.velrerio.imcms.addon.smssystem.job.Job;
import com.velrerio.imcms.addon.smssystem.job.JobMapper;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.User;
import com.velrerio.imcms.api.UserService;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SmsServlet extends HttpServlet {

    final static String PATH_LOGS = "/WEB-INF/logs";

    /**
     * Static twin of ImSmsSender.writeLog that writes to SmsServlet.txt. It adds a timestamp
     * prefix, writes an empty line as a bare newline, and swallows every I/O failure.
     */
    public static void writeLog(String line) {
        File webappPath;
        File log_file;
        FileOutputStream fos;
        String logDate;
        File dir;

        webappPath = Imcms.getPath();

        dir = new File(webappPath, PATH_LOGS).getAbsoluteFile();
        log_file = new File(dir, "SmsServlet.txt").getAbsoluteFile();

        // A missing logs directory makes createNewFile fail, and the line is then dropped.
        if (!log_file.exists()) {
            try {
                log_file.createNewFile();
            } catch (Exception e) {
                return; // dosnt help to add a logg here
            }
        }

        try {
            fos = new FileOutputStream(log_file, true);
        } catch (FileNotFoundException e) {
            return;
        }

        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logDate = dfD.format(new Date());
        if (!line.equals("")) {
            line = logDate + " " + line + "\n";
        } else {
            line = "\n";
        }
        try {
            fos.write(line.getBytes());
        } catch (Exception e) {
            // the stream is closed below all the same
        }
        try {
            fos.close();
        } catch (Exception e) {
            // dosnt help to add a logg here
        }
    }

    private final static Logger LOG = Logger.getLogger(SmsServlet.class);

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String message = request.getParameter("message");
        String originator = request.getParameter("originator");

        // A missing jobId is treated as "0", which selects the session-based client lookup below.
        String jobId = null != request.getParameter("jobId") ? request.getParameter("jobId") : "0";

        // Destinations are resolved before the client, so person lookups run even when no client
        // is later found.
        List<SmsDestination> smsDestinations = getDestinations(request);

        String client = "";

        writeLog("starting doPost. jobId: " + jobId);

        if (jobId.equals("0")) {
            writeLog("getting client from session");
            client = (String) request.getSession().getAttribute("client");
        } else {
            JobMapper jobMapper = new JobMapper(request);
            // A non-numeric jobId throws NumberFormatException here, and it is not caught.
            Job job = jobMapper.getJob(Integer.parseInt(jobId));
            if (job == null) {
                writeLog("job is null");
            } else {
                writeLog("job exists. jobId: " + job.getName());
                // For a job, the client is the name of its account's client category. A missing
                // job leaves client as "".
                client = job.getAccount().getClientCategory().getName();
            }
        }

        // Both a missing session attribute (null) and an empty name skip the send, leaving only a
        // log entry.
        if ((client != null) && !(client.equals(""))) {
            writeLog("Client: " + client);

            // jobId is parsed again, so the "0" default arrives as the int 0.
            forwardToSmsSender(request, response, ImSmsSender.getInstance(new ImSmsSenderFactory(), client, request),
                               message, originator, smsDestinations, Integer.parseInt(jobId));
        } else {
            writeLog("Error: client is null");
        }

    }

    /**
     * Stores the message, originator, destinations, sender and jobId as request attributes, then
     * forwards to sms_send.jsp. Per the servlet API, forward fails if the response is already
     * committed.
     */
    public static void forwardToSmsSender(HttpServletRequest request,
                                          HttpServletResponse response,
                                          SmsSender smsSender,
                                          String message,
                                          String originator,
                                          List<SmsDestination> smsDestinations,
                                          int jobId) throws ServletException, IOException {
        request.setAttribute("message", message);
        request.setAttribute("originator", originator);
        request.setAttribute("smsDestinations", smsDestinations);
        request.setAttribute("smsSender", smsSender);
        request.setAttribute("jobId", jobId);

        writeLog("forwardToSmsSender called");

        request.getRequestDispatcher("/WEB-INF/jsp/smsworkflow/sms/sms_send.jsp").forward(request, response);
    }

    /**
     * Mobile numbers of the selected persons come first, followed by the free-text numbers. The
     * tel_mobile_extra parameter must be present, since split is called on it directly.
     */
    private List<SmsDestination> getDestinations(HttpServletRequest request) {

        List<String> smsNumbers = new ArrayList<String>();

        String[] personIds = request.getParameterValues(Job.Parameter.PERSON_ID.toString());

        if (null != personIds) {
            JobMapper jobMapper = new JobMapper(request);
            for (String personId : personIds) {
                Person person = jobMapper.getPerson(Integer.parseInt(personId));
                smsNumbers.add(person.getMobile());
            }
        }

        String extraSmsDestinationsString = request.getParameter("tel_mobile_extra");
        // Splits on any line ending: "0701\r\n0702" gives ["0701", "0702"]. An empty field yields
        // one empty string, which createDestinations drops as blank.
        smsNumbers.addAll(Arrays.asList(extraSmsDestinationsString.split("\r\n|\r|\n")));

        LOG.debug("Got numbers " + StringUtils.join(smsNumbers.iterator(), ", "));

        return createDestinations(request, smsNumbers);
    }

    /**
     * For each number, finds a user by the raw string, strips every non-digit, skips blank
     * results, then normalizes the prefix. For example, "070-123 45 67" becomes "0701234567" and
     * then "46701234567", while "abc" is skipped.
     */
    private List<SmsDestination> createDestinations(HttpServletRequest request, List<String> smsNumbers) {
        ContentManagementSystem cms = ContentManagementSystem.fromRequest(request);
        UserService userService = cms.getUserService();

        List<SmsDestination> smsDestinations = new ArrayList<SmsDestination>();

        for (String smsNumber : smsNumbers) {
            // The lookup uses the uncleaned string, so "070-123" and "070123" can match different
            // users.
            User user = userService.getUser(smsNumber);
            String cleanedSmsNumber = smsNumber.replaceAll("\\D+", "");
            if (StringUtils.isBlank(cleanedSmsNumber)) {
                continue;
            }

            cleanedSmsNumber = cleanedSmsNumber.replaceFirst("^00", "").replaceFirst("^0", "46");

            // The ternary covers the whole concatenation, so an unknown user gets an empty name
            // and a known one gets "First Last".
            SimpleSmsDestination smsDestination = new SimpleSmsDestination(null == user ? "" : user.getFirstName()
                    + " " + user.getLastName(), cleanedSmsNumber);
            smsDestinations.add(smsDestination);
        }
        return smsDestinations;
    }

}
