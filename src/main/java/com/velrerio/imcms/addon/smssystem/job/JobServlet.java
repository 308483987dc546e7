/*
 * Handles two posted actions for a job: "assign" texts the job's inquiry to persons not yet on it
 * and adds each one, and "send" texts a status or free-text message to chosen person assignments
 * and records the chosen status. Both build a list of SMS destinations and wrap a sender so that
 * each sent SMS runs a per-destination command. They then hand everything to
 * SmsServlet.forwardToSmsSender together with text field 105 of the client's text document. The
 * job changes only in that command, which runs only after sendSms returns without an exception.
 */
package com.velrerio.imcms.addon.smssystem.job;

import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.addon.smssystem.sms.ImSmsSender;
import com.velrerio.imcms.addon.smssystem.sms.ImSmsSenderFactory;
import com.velrerio.imcms.addon.smssystem.sms.Sms;
import com.velrerio.imcms.addon.smssystem.sms.SmsDestination;
import com.velrerio.imcms.addon.smssystem.sms.SmsException;
import com.velrerio.imcms.addon.smssystem.sms.SmsSender;
import com.velrerio.imcms.addon.smssystem.sms.SmsServlet;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DatabaseService;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.TextDocument;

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

public class JobServlet extends HttpServlet {
    /**
     * Resolved against Imcms.getPath(); the directory must already exist, since createNewFile does
     * not create parent directories and writeLog then just returns.
     */
    static final String PATH_LOGS = "/WEB-INF/logs" ;
    /**
     * Appends one line to jobservletlog.txt, prefixed with a yyyy-MM-dd HH:mm:ss timestamp and a
     * space; an empty text writes a bare newline. Every failure (create, open, write, close) is
     * swallowed, so logging never throws to the caller. Text must not be null, as it is compared
     * with equals.
     */
    public void writeLog(String text) {
        File path = Imcms.getPath();
        File dir = new File(path, PATH_LOGS).getAbsoluteFile();
        File log_file = new File(dir, "jobservletlog.txt").getAbsoluteFile();
        if(!log_file.exists()) {
            try{
                log_file.createNewFile();
            } catch(Exception e) {
               return;
            }

        }
        FileOutputStream fos ;
        try{
            // Append mode keeps earlier entries.
            fos = new FileOutputStream(log_file, true);
        }catch(FileNotFoundException e){
            return;
        }
        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDate = dfD.format(new Date());
        if (!text.equals("")) {
            text = logDate + " " + text+ "\n";
        } else {
            text = "\n";
        }
        try{
            // getBytes uses the platform default charset.
            fos.write(text.getBytes());
        } catch(Exception e) {
            // the stream is closed below all the same
        }
        try {
            fos.close();
        } catch(Exception e) {
            return;
        }
    }


    /**
     * Their names serve as request parameter names through toString, i.e. "MESSAGE_TYPE" and
     * "MESSAGE_TEXT".
     */
    public static enum Parameter {
        MESSAGE_TYPE,
        MESSAGE_TEXT
    }

    /**
     * Any other action value, or none, leaves the response untouched.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");

        if ("assign".equals(action)) {
            assign(request, response);
        } else if ("send".equals(action)) {
            confirm(request, response);
        }
    }

    /**
     * The message is either a status message for this job with the job's date-time text appended,
     * or the posted free text when MESSAGE_TYPE is empty or "free". Recipients are the posted
     * assignment ids plus the assignments of users behind checked free-text messages. With no
     * recipients, or a blank message (e.g. a status id that matched no row), it returns without
     * sending or writing a response.
     */
    private void confirm(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        DatabaseService databaseService = imcmsSystem.getDatabaseService();
        DBUtil dbUtil = new DBUtil(databaseService);
        Job job = getJob(request);
        String statusId = request.getParameter(Parameter.MESSAGE_TYPE.toString());
        String message = null;
        final JobMapper jobMapper = new JobMapper(request);

        if (StringUtils.isNotEmpty(statusId) && !statusId.equals("free")) {
            try {
                String sql = "SELECT id, message FROM _smsworkflow_status WHERE meta_id=? and `group`=?";
                // Statuses are looked up by the job id as meta_id and group "1", both bound as
                // query parameters.
                String[][] statuses = dbUtil.sqlQueryMulti(sql, new String[] {""+job.getId(), "1"});
                for (String[] tmpstatus : statuses) {
                    // Ids are compared as strings; if none matches, message stays null and nothing
                    // is sent below.
                    if (statusId.equals(tmpstatus[0])) {
                        message = tmpstatus[1] + job.getDateTimeText(true);
                    }
                }
           } catch (Exception e)  {
                // A failed lookup is only logged; message then stays null.
                writeLog("Error in confirm: "+e.toString());
            }
        } else {
            message = request.getParameter(Parameter.MESSAGE_TEXT.toString());
        }

        String[] personAssignmentIdStringsArray = request.getParameterValues(Job.Parameter.PERSON_ASSIGNMENT_ID.toString());
        // Copied into a modifiable list because Arrays.asList has a fixed size and ids are added
        // below.
        List<String> personAssignmentIdStrings = null != personAssignmentIdStringsArray ?
            new ArrayList<String>(Arrays.asList(personAssignmentIdStringsArray)) : new ArrayList<String>();
        // Each checked value is an id in _smsworkflow_freetext_messages.
        String[] freetextmessageBoxes = request.getParameterValues("freetextmessage") != null ? request.getParameterValues("freetextmessage") : new String[] { };

        for (String id  : freetextmessageBoxes) {
            // User Check
            String sql = "SELECT user FROM _smsworkflow_freetext_messages WHERE id=?";
            String user = dbUtil.sqlQueryStr(sql, new String[] {id});

            // Parent Check
            sql = "SELECT id FROM _smsworkflow_person_assignments WHERE person_id=? AND job_id=?";
            // Maps the message's user to that person's assignment on this job; a null result means
            // no assignment and is skipped.
            String personAssignmentsId = dbUtil.sqlQueryStr(sql, new String[] {user, ""+job.getId()});

            // The contains check keeps an assignment that is already selected from being messaged
            // twice.
            if (null != personAssignmentsId && !personAssignmentIdStrings.contains(personAssignmentsId)) {
                personAssignmentIdStrings.add(personAssignmentsId);
            }
        }

        if (personAssignmentIdStrings.size() == 0) {
            return;
        }

        final List<SmsDestination> smsDestinations = new ArrayList<SmsDestination>();

        for (String personAssignmentIdString : personAssignmentIdStrings) {
            // A non-numeric id throws NumberFormatException.
            int personAssignmentId = Integer.parseInt(personAssignmentIdString);
            PersonAssignment employeeAssignment = jobMapper.getPersonAssignment(personAssignmentId);
            smsDestinations.add(new PersonAssignmentSmsDestination(employeeAssignment));
        }

        if (StringUtils.isNotBlank(message)) {   // sends message:
            SmsDestinationCommand smsDestinationCommand = new SmsDestinationCommand() {
                public void handleSmsDestination(SmsDestination smsDestination) {
                    // A free-text send leaves every assignment's status unchanged. The cast holds
                    // because confirm only ever adds PersonAssignmentSmsDestination entries.
                    if (null != statusId && !statusId.equals("free")) {
                        PersonAssignmentSmsDestination personAssignmentSmsDestination = (PersonAssignmentSmsDestination)smsDestination;
                        jobMapper.updatePersonAssignmentStatus(personAssignmentSmsDestination.getPersonAssignment().getId(), statusId);
                    }
                }
            };

            // The client category's name also names the client's text document.
            String client = job.getAccount().getClientCategory().getName();
            TextDocument clientDoc = documentService.getTextDocument(client);
            SmsServlet.forwardToSmsSender(request, response, createSmsSender(smsDestinations, smsDestinationCommand, client, request),
                                          message, clientDoc.getTextField(105).getText(), smsDestinations, job.getId());
        }
    }

    /**
     * A missing or non-numeric JOB_ID parameter makes parseInt throw NumberFormatException.
     */
    private Job getJob(HttpServletRequest request) {
        JobMapper jobMapper = new JobMapper(request);
        int jobId = Integer.parseInt(request.getParameter(Job.Parameter.JOB_ID.toString()));
        return jobMapper.getJob(jobId);
    }

    /**
     * Sends the job's inquiry message to each posted person who exists and is not yet assigned;
     * each person whose SMS goes out is then added to the job by the command.
     */
    private void assign(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();

        JobMapper jobMapper = new JobMapper(request);
        String jobIdParameter = request.getParameter(Job.Parameter.JOB_ID.toString());
        final Job job = jobMapper.getJob(Integer.parseInt(jobIdParameter));
        String[] personIdStrings = request.getParameterValues(Job.Parameter.PERSON_ID.toString());
        final List<SmsDestination> smsDestinations = new ArrayList<SmsDestination>();

        if (null != personIdStrings) {
            for (String personIdString : personIdStrings) {
                int personId = Integer.parseInt(personIdString);
                Person person = jobMapper.getPerson(personId);

                // Unknown ids and persons already on the job get no inquiry; getAssignedPersons is
                // re-read for every id.
                if (null != person && !job.getAssignedPersons(request).contains(person)) {
                    smsDestinations.add(new PersonSmsDestination(person));
                }
            }
        }

        String client = job.getAccount().getClientCategory().getName();
        SmsSender smsSender = createSmsSender(smsDestinations, new SmsDestinationCommand() {
            public void handleSmsDestination(SmsDestination smsDestination) {
                PersonSmsDestination personSmsDestination = (PersonSmsDestination)smsDestination;
                Person person = personSmsDestination.getPerson();
                job.addPerson(person.getId(), request);
            }
        }, client, request);

        TextDocument clientDoc = documentService.getTextDocument(client);

        SmsServlet.forwardToSmsSender(request, response, smsSender,
                jobMapper.getInquiryMessage(job), clientDoc.getTextField(105).getText(), smsDestinations, job.getId());
    }


    /**
     * The sender's sendSms first sends as usual, then runs the command for each destination whose
     * number equals the SMS destination. If the send throws, the command is skipped; two
     * destinations sharing a number each get the command.
     */
    private SmsSender createSmsSender(final List<SmsDestination> smsDestinations,
                                      final SmsDestinationCommand smsDestinationCommand, String client, HttpServletRequest request) {
        return ImSmsSender.getInstance(new ImSmsSenderFactory() {
            public SmsSender createSmsSender(String username, String password, String originatorAddress) {
                return new ImSmsSender(username, password, originatorAddress) {
                    @Override
                    public String[] sendSms(Sms sms) throws SmsException {
                        String[] returns = super.sendSms(sms);
                        for (SmsDestination smsDestination : smsDestinations) {
                            if (smsDestination.getNumber().equals(sms.getDestination())) {
                                smsDestinationCommand.handleSmsDestination(smsDestination);
                            }
                        }
                        return returns;
                    }
                };
            }
        }, client, request);
    }


    /**
     * The name reads "Lastname, Firstname" and the number is the person's stripped mobile, which
     * sendSms matches against.
     */
    private static class PersonSmsDestination implements SmsDestination {

        private final Person person;

        public PersonSmsDestination(Person person) {
            this.person = person;
        }

        public Person getPerson() {
            return person;
        }

        public String getName() {
            return person.getLastname() + ", " + person.getFirstname();
        }

        public String getNumber() {
            return person.getMobileStripped();
        }
    }


    /**
     * Keeps the assignment so the command in confirm can update its status by id.
     */
    private static class PersonAssignmentSmsDestination extends PersonSmsDestination {

        private PersonAssignment personAssignment;

        public PersonAssignmentSmsDestination(PersonAssignment personAssignment) {
            super(personAssignment.getPerson());
            this.personAssignment = personAssignment;
        }

        public PersonAssignment getPersonAssignment() {
            return personAssignment;
        }
    }



    /**
     * Called once per matching destination after its SMS was sent.
     */
    private interface SmsDestinationCommand {
        void handleSmsDestination(SmsDestination smsDestination);
    }

}
