/*
 * Receives incoming SMS messages as HTTP requests, works out which job or account each one
 * addresses, and records the sender's reply. doGet reads the sender number and text, finds a
 * client prefix in the message, and splits off a job code and an answer. It then takes one of two
 * paths. On the job path the answer is matched against the job's statuses or saved as free text,
 * and an unknown sender may be registered first. On the repeater path, for text shaped as six
 * characters, REP and a two-character account code, the text is forwarded to the account's
 * personnel. Outcomes go to database log tables through writeLog and writeReceiveLog and to a text
 * file through writeLog(String); sendError texts the sender a fixed notice and answers with status
 * 400.
 */
package com.velrerio.imcms.addon.smssystem.sms;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.Database;
import com.velrerio.db.commands.InsertIntoTableDatabaseCommand;
import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountMapper;
import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.addon.smssystem.job.Job;
import com.velrerio.imcms.addon.smssystem.job.JobMapper;
import com.velrerio.imcms.addon.smssystem.job.PersonAssignment;
import com.velrerio.imcms.addon.smssystem.job.TableCreatingDatabase;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.addon.smssystem.person.PersonUtils;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.CategoryType;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DatabaseService;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.Role;
import com.velrerio.imcms.api.TextDocument;
import com.velrerio.imcms.api.User;
import com.velrerio.imcms.api.UserService;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

/**
 * The logger is the only field, so all state of one SMS lives in doGet's locals; the database
 * helpers each build their services from the request they are passed.
 */
public class SmsReceiverServlet extends HttpServlet {

    /**
     * Gets summaries and failures, while the step-by-step trace of a request goes to the text file
     * through writeLog(String).
     */
    private static final Logger LOG = Logger.getLogger("SmsReceiverServlet");

    /**
     * Records one outgoing SMS in _smsworkflow_sms_log and reports whether the insert succeeded.
     * Any exception, not only a database one, yields false without further logging. responseValues
     * is the array the sender returned and must not be null, because its length is read.
     */
    public boolean writeLog(HttpServletRequest request, String jobId, String destination, String status,
                            String message, String user, int accountId, String[] responseValues) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DatabaseService databaseService = imcmsSystem.getDatabaseService();

        DBUtil dbUtil = new DBUtil(databaseService);

        // The id keeps this placeholder text unless a response line contains "messageId: "; when
        // several do, the last one wins. Example: ["status: 0", "messageId: 12AB"] gives "12AB".
        String ericssonId = "No ID returned";
        for (int i = 0; i < responseValues.length; ++i) {
            if (responseValues[i].indexOf("messageId: ") != -1) {
                ericssonId = responseValues[i].replaceAll("messageId: ", "");
            }
        }

        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDate = dfD.format(new Date());
        // Caps the stored text at 44 characters: a message of 45 or more characters is cut to its
        // first 44, while one of exactly 44 is kept as it is.
        if (message.length() >= 45) {
            message = message.substring(0, 44);
        }
        try {
            String sql = "INSERT INTO _smsworkflow_sms_log (date, job_id, destination, status, ericsson_id, message, user, account_id) VALUES (?,?,?,?,?,?,?,?)";
            dbUtil.sqlUpdateQuery(sql, new Object[] { logDate, jobId, destination, status, ericssonId, message, user,
                    accountId });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records how an incoming SMS was handled in _smsworkflow_received_sms_log. The error column
     * carries the reason text chosen by doGet, or is empty for a handled message. Unlike the other
     * writeLog, a failed insert is also traced to the text file before false is returned.
     */
    public boolean writeReceiveLog(HttpServletRequest request, int jobId, int accountId,
                                   String originatorAddress, String status, String message, String ericssonId, String error,
                                   String originalMessage, String prefix, String code) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DatabaseService databaseService = imcmsSystem.getDatabaseService();

        DBUtil dbUtil = new DBUtil(databaseService);

        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // SimpleDateFormat uses the server's default time zone, and the format matches the other
        // log tables.
        String logDate = dfD.format(new Date());
        try {
            String sql = "INSERT INTO _smsworkflow_received_sms_log (date, job_id, account_id, originator_address, status, ericsson_id, message, error, original_message, prefix, code) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            dbUtil.sqlUpdateQuery(sql, new Object[] { logDate, jobId, accountId, originatorAddress, status,
                    ericssonId, message, error, originalMessage, prefix, code });
            return true;
        } catch (Exception e) {
            writeLog("Error writing to database: " + e.toString());
            return false;
        }
    }

    /**
     * Appends one line to smsreceiverlog.txt in /WEB-INF/logs under the web application path. A
     * failure to create, open, write or close the file is swallowed. The directory itself is not
     * created here.
     */
    public void writeLog(String text) {
        String PATH_LOGS = "/WEB-INF/logs";

        File webappPath = Imcms.getPath();

        File dir = (new File(webappPath, PATH_LOGS)).getAbsoluteFile();
        File log_file = (new File(dir, "smsreceiverlog.txt")).getAbsoluteFile();

        if (!log_file.exists()) {
            try {
                // createNewFile throws when the directory is missing, and the method then gives up
                // without writing.
                log_file.createNewFile();
            } catch (Exception e) {
                return;
            }
        }

        FileOutputStream fos;
        try {
            // Append mode keeps the earlier lines of the file.
            fos = new FileOutputStream(log_file, true);
        } catch (FileNotFoundException e) {
            return;
        }

        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDate = dfD.format(new Date());

        // Non-empty text gets a timestamp prefix and a newline; empty text writes a bare newline,
        // which leaves a blank separator line.
        if (!text.equals("")) {
            text = logDate + " " + text + "\n";
        } else {
            text = "\n";
        }

        try {
            // getBytes uses the platform default charset, so any non-ASCII characters are written
            // in that encoding.
            fos.write(text.getBytes());
        } catch (Exception e) {
            // the stream is closed below all the same
        }

        try {
            fos.close();
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Returns the answer unchanged. doGet matches statuses against whatever this returns, so a
     * subclass that overrides it changes which status a reply selects.
     */
    public String checkAnswer(Job job, String answer) {
        return answer;
    }

    /**
     * POST is handled exactly like GET; only the extra trace line differs.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        writeLog("doPost receiver called");
        doGet(request, response);
    }

    /**
     * Handles one incoming SMS. The checks run in this order: address, message, prefix, code, then
     * the job path or the repeater path. Each failure is recorded in the received log and usually
     * ends the request early. Input comes from the OriginatorAddress, Message, MessageId and
     * TimeStamp parameters, plus a lowercase message parameter that is logged only when the
     * address is missing.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        DatabaseService databaseService = imcmsSystem.getDatabaseService();
        UserService userService = imcmsSystem.getUserService();

        DBUtil dbUtil = new DBUtil(databaseService);

        writeLog("doGet receiver called");

        // Must run before the first getParameter call, because the servlet API ignores a character
        // encoding that is set after the parameters have been parsed.
        request.setCharacterEncoding("UTF-8");

        JobMapper jobMapper = new JobMapper(request);

        String originatorAddress = request.getParameter("OriginatorAddress");
        // A leading 46 becomes a leading 0. replaceFirst replaces that leading pair because
        // startsWith has just confirmed it is there. Example: "46123" becomes "0123".
        if (originatorAddress != null && originatorAddress.startsWith("46")) {
            originatorAddress = originatorAddress.replaceFirst("46", "0");
        }
        writeLog("originatorAddress: " + originatorAddress);

        // A missing MessageId or TimeStamp becomes an empty string, so later logging and the
        // timestamp parse never see null.
        String ericssonId = (request.getParameter("MessageId") != null ? request.getParameter("MessageId") : "");
        String timeStamp = (request.getParameter("TimeStamp") != null ? request.getParameter("TimeStamp") : "");

        // Ends with no HTTP error status and no reply SMS. The received log stores the lowercase
        // message parameter, if present, as the original text.
        if (null == originatorAddress) {
            writeReceiveLog(request, 0, 0, originatorAddress, "", "", ericssonId, "No originator address",
                    (request.getParameter("message") != null ? request.getParameter("message") : ""), "", "");
            LOG.error("Incoming SMS: " + originatorAddress + ", mess:-, code:-, answer:-, ERROR: MISSING_ORIGINATORADDRESS");
            return;
        }

        String message = request.getParameter("Message");
        writeLog("Message: " + message);
        LOG.error("Incoming SMS message - first: " + message);

        // A missing Message likewise ends the request after logging, without a reply or an error
        // status.
        if (null == message) {
            writeReceiveLog(request, 0, 0, originatorAddress, "", "", ericssonId, "No message", "", "", "");
            LOG.error("Incoming SMS: " + originatorAddress + ", mess:-, code:-, answer:-, ERROR: MISSING_MESSAGE");
            return;
        }

        // URLDecoder.decode throws IllegalArgumentException on a malformed percent sequence, and
        // the catch below absorbs it.
        try {
            String tempMess = request.getParameter("Message");
            LOG.error("Incoming SMS message - org: " + tempMess);
            LOG.error("Incoming SMS message - isoToUtf: " + SystemUtils.convertIsoToUtf8(tempMess));
            LOG.error("Incoming SMS message - utfToIso: " + SystemUtils.convertUtf8ToIso(tempMess));

            tempMess = URLDecoder.decode(request.getParameter("Message"), "iso-8859-1");
            LOG.error("Incoming SMS message - DECODE ISO org: " + tempMess);
            LOG.error("Incoming SMS message - DECODE ISO isoToUtf: " + SystemUtils.convertIsoToUtf8(tempMess));
            LOG.error("Incoming SMS message - DECODE ISO utfToIso: " + SystemUtils.convertUtf8ToIso(tempMess));

            tempMess = URLDecoder.decode(request.getParameter("Message"), "UTF-8");
            LOG.error("Incoming SMS message - DECODE UTF org: " + tempMess);
            LOG.error("Incoming SMS message - DECODE UTF isoToUtf: " + SystemUtils.convertIsoToUtf8(tempMess));
            LOG.error("Incoming SMS message - DECODE UTF utfToIso: " + SystemUtils.convertUtf8ToIso(tempMess));
        } catch (Exception e) {
            // the decodings above are only logged: the message itself is already decoded
            LOG.error("Error decoding message");
        }

        // Removes every run of non-word characters. Java's \W matches anything except ASCII
        // letters, digits and underscore, so spaces, punctuation and accented letters all go.
        // Example: "abc 123-yes" becomes "abc123yes". The prefix, code and answer are all cut from
        // this stripped form.
        String strippedMessage = message.replaceAll("\\W+", "");

        writeLog("Message received: " + strippedMessage);

        String sJobCodeLength = "";

        // Scans every property and keeps the value of any whose name contains job.code.length; if
        // several match, the last in enum order wins. A property whose value cannot be read counts
        // as empty.
        for (SystemProperties.Prop property : SystemProperties.Prop.values()) {
            String pName = property.getPropertyName();
            String pValue;
            try {
                pValue = property.getString();
            } catch (Exception e) {
                pValue = "";
            }

            if (pName.indexOf("job.code.length") != -1) {
                sJobCodeLength = pValue;
            }
        }

        // The default of 5 applies when the property is missing, empty or not a number; a matching
        // client prefix may still override it below.
        int jobCodeLength = 5;
        if (!sJobCodeLength.equals("")) {
            try {
                jobCodeLength = Integer.parseInt(sJobCodeLength);
            } catch (Exception e) {
                // ignore exception
            }
        }

        writeLog("sJobCodeLength: " + sJobCodeLength);

        // Each category of type client names a text document. Field 10101 of that document is read
        // as a comma-separated list of prefixes, and field 10104 as the job code length for that
        // client.
        String prefix = "";
        try {
            CategoryType clientCategoryType = documentService.getCategoryType("client");
            Category[] clientCategories = documentService.getAllCategoriesOfType(clientCategoryType);

            List<TextDocument> clientDocs = new ArrayList<>();
            for (Category clientCategory : clientCategories) {
                clientDocs.add(documentService.getTextDocument(clientCategory.getName()));
            }

            // Every prefix of every client document is tried, ignoring case, against the start of
            // the stripped message, and blank entries are skipped. There is no early exit, so the
            // last match wins, together with that document's code length if it parses. Example:
            // prefixes "AB" and "ABC" tested against "ABC12345YES" leave whichever of them is
            // tested later.
            for (TextDocument doc : clientDocs) {
                String sPrefix[] = doc.getTextField(10101).getText().split(",");
                for (String s : sPrefix) {
                    s = s.trim();
                    writeLog("ClientDoc: " + doc.getAlias() + ". prefix: " + s + ". StrippedMessage: " + strippedMessage);

                    if (!s.equals("") && strippedMessage.toUpperCase().startsWith(s.toUpperCase())) {
                        prefix = s;
                        try {
                            jobCodeLength = Integer.parseInt(doc.getTextField(10104).getText());
                        } catch (Exception e) {
                            // ignore exception
                        }
                    }
                }
            }

            writeLog("Prefix: " + prefix);
        } catch (Exception e) {
            writeLog("Error occured finging prefix: " + e.toString());
        }

        // An unknown prefix ends the request quietly, leaving only the received log entry.
        if (prefix.equals("")) {
            writeReceiveLog(request, 0, 0, originatorAddress, "", "", ericssonId, "Prefix could not be found", message, "", "");
            return;
        }

        String code;
        String answer;
        try {
            // The code is the next jobCodeLength characters after the prefix, and the answer is
            // everything after the code. Example: prefix "ABC", length 5 and stripped text
            // "ABC12345YES" give code "12345" and answer "YES". A stripped message shorter than
            // the prefix plus the code length throws IndexOutOfBoundsException.
            code = strippedMessage.substring(prefix.length(), prefix.length() + jobCodeLength).trim();
            answer = strippedMessage.substring(prefix.length() + jobCodeLength).trim();
            writeLog("Prefix: " + prefix + " code: " + code + " answer: " + answer);
            LOG.debug("Prefix: " + prefix + " code: " + code + " answer: " + answer);
        } catch (IndexOutOfBoundsException e) {
            writeReceiveLog(request, 0, 0, originatorAddress, "", "", ericssonId, "Could not parse code", message, prefix, "");
            writeLog("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage
                            + ", code:-, answer:-, ERROR: MESSAGE_TOO_SHORT");
            LOG.error("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage
                            + ", code:-, answer:-, ERROR: MESSAGE_TOO_SHORT");
            return;
        }

        // May return null. The job path checks for that, while the repeater path can run without a
        // job.
        Job job = jobMapper.getJobByCode(prefix, code);

        // The client name selects the sender configuration. It stays empty when the job, its
        // account or its category is missing, because the resulting exception is ignored.
        String client = "";
        try {
            client = job.getAccount().getClientCategory().getName();
        } catch (Exception e) {
            // ignore exception
        }

        // One sender serves both the automatic reply and every repeater send of this request.
        SmsSender smsSender = ImSmsSender.getInstance(new ImSmsSenderFactory(), client, request);
        AccountMapper accountMapper = new AccountMapper(request);

        Account account = null;
        // Repeater messages are recognised on the raw message, not the stripped one. The pattern
        // is six word characters, optional whitespace, REP, a two-character account code, then any
        // text, matched ignoring case. Example: "ABC123 REPXY hello all" gives account code "XY"
        // and answer "hello all", which replaces the answer parsed above.
        Perl5Util re = new Perl5Util();
        try {
            if (re.match("m/^([\\w]{6})\\s*REP([\\w]{2})([\\s\\S]*)$/i", message)) {
                String accountCode = re.group(2);
                answer = re.group(3).trim();
                account = accountMapper.getAccountByCode(accountCode);
                LOG.debug("Match to REPXX. Account: " + (null != account ? account.getName() : "null"));
            } else {
                LOG.debug("No match to REPXX. Message: " + message);
            }
        } catch (Exception e) {
            LOG.error("Incoming SMS REP match error: " + originatorAddress + ", mess:" + message, e);
        }

        // A null account, from no match or from no account with that code, sends the message down
        // the job reply path; otherwise it is handled as a repeater message.
        if (null == account) {
            String personAssignmentStatus = "";
            PersonAssignment personAssignment;
            JobMapper.SmsMessageTexts smsMessageTexts;

            try {
                String errorText;

                writeLog("started message handling");
                // For an unknown job code, the sender gets the error SMS through sendError before
                // the request ends.
                if (null == job) {
                    writeReceiveLog(request, 0, 0, originatorAddress, "", strippedMessage, ericssonId,
                            "Could not find job", message, prefix, code);
                    writeLog("Error. Job is null. Code: " + code + " message: " + strippedMessage);
                    LOG.error("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:" + code
                            + ", answer:" + answer + ", ERROR: COULD_NOT_FIND_JOB_FOR_CODE");
                    sendError(originatorAddress, request, response, client, SystemProperties.Prop.MESS_COULD_NOT_FIND_JOB_FOR_CODE
                                    .getString() + " \"" + code + "\"", "Job is null");
                    return;
                }

                writeLog("Job: " + job.getName());

                // These texts are used only for the automatic reply at the end.
                smsMessageTexts = jobMapper.getSmsMessageTexts(job);

                // A null assignment collection ends the request with no reply SMS and no HTTP
                // error.
                if (job.getPersonAssignments(request) == null) {
                    writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                            strippedMessage, ericssonId, "job.getPersonAssignments() is null", message, prefix, code);

                    LOG.error("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:" + code
                            + ", answer:" + answer + ", ERROR: Could not save freetext message: job.getPersonAssignments(request) is null");
                    return;
                }

                writeLog("Getting personassignment");
                personAssignment = null;
                // A failing lookup is only traced, and the assignment then counts as missing.
                try {
                    personAssignment = getPersonAssignmentForNumber(job.getPersonAssignments(request),
                            originatorAddress);
                } catch (Exception e) {
                    writeLog("Error getting personassignment for number " + originatorAddress + ": " + e);
                }

                // Three cases follow. With no assignment and registration required, it is an
                // error. With no assignment and no such requirement, the sender is registered and
                // assigned to the job. With an existing assignment, handling goes straight to
                // answer matching.
                if (null == personAssignment && job.getRegistrationRequired()) {
                    writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                            strippedMessage, ericssonId, "Personassignment is null and registration is required",
                            message, prefix, code);
                    writeLog("personassignment is null and registration is required");

                    LOG.error("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:" + code
                            + ", answer:" + answer + ", ERROR: COULD_NOT_FIND_EMPLOYEE_ASSIGNMENT_FOR_JOB");
                    sendError(originatorAddress, request, response, client, SystemProperties.Prop.MESS_COULD_NOT_FIND_EMPLOYEE_ASSIGNMENT_FOR_JOB
                                    .getString(), "personAssignment is null");
                    return;
                } else if (null == personAssignment && !job.getRegistrationRequired()) {
                    writeLog("personassignment is null and registration is NOT required");
                    LOG.debug("Incoming SMS: " + originatorAddress + " User does not exist, but registration is not required");

                    Person person = null;
                    writeLog("getting user");
                    // The login name is the rewritten sender number, so a sender created by an
                    // earlier message is found here even if they are not assigned to this job.
                    User user = userService.getUser(originatorAddress);

                    if (user == null) {
                        writeLog("user is null");
                        try {
                            writeLog("trying to register user");

                            // Creates a user whose login is the number and whose password is newly
                            // generated, then reloads it by login before editing it.
                            String password = PersonUtils.getRandomPassword(6);
                            user = userService.createNewUser(originatorAddress, password);
                            userService.saveUser(user);
                            user = userService.getUser(originatorAddress);

                            // A new text document is created with the start document as template.
                            // It is saved under a temporary alias containing the thread id, which
                            // keeps the alias distinct between requests running on different
                            // threads, and is then loaded back by that alias. Its id then becomes
                            // the permanent alias.
                            TextDocument userDoc = documentService
                                    .createNewTextDocument(documentService.getTextDocument(Imcms.getServices()
                                            .getSystemData().getStartDocument()));
                            userDoc.setAlias("tmpuserdocalias" + Thread.currentThread().getId());

                            writeLog("Temporary alias: " + userDoc.getAlias() + " id: " + userDoc.getId());

                            documentService.saveChanges(userDoc);
                            userDoc = documentService.getTextDocument("tmpuserdocalias" + Thread.currentThread().getId());
                            userDoc.setAlias("" + userDoc.getId());
                            documentService.saveChanges(userDoc);

                            writeLog("Meta_id: " + userDoc.getId());

                            // The other-phone field gets the document id.
                            // smsworkflow_unregisteredRole is created the first time it is missing
                            // and is then given to the new user.
                            user.setOtherPhone("" + userDoc.getId());
                            user.setMobilePhone(originatorAddress);
                            user.setCompany(client);
                            Role unregisteredRole = userService.getRole("smsworkflow_unregisteredRole");
                            if (unregisteredRole == null) {
                                unregisteredRole = userService.createNewRole("smsworkflow_unregisteredRole");
                                userService.saveRole(unregisteredRole);
                            }
                            user.addRole(unregisteredRole);
                            userService.saveUser(user);

                            // The new person starts with empty names, status NEW, and the job's
                            // account with its categories. Person.save gets true only for this
                            // newly created person and false for an existing one below.
                            person = new Person(user, userDoc);
                            person.setFirstname("");
                            person.setLastname("");
                            person.setMobile(originatorAddress);
                            person.setPassword(password);
                            person.setStatus(Person.Status.NEW);

                            List<Account> accounts = new ArrayList<>();
                            accounts.add(job.getAccount());
                            person.setPersonAccounts(accounts);
                            person.setPersonAccountCategories(job.getAccount().getAccountCategories(true));
                            Person.save(person, true, request);

                            writeLog("Incoming SMS: " + originatorAddress + " User did not exist, new user created");
                        } catch (Exception e) {
                            writeLog("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                    + code + ", answer:" + answer + ", ERROR: Could not create new person: "
                                    + e.toString());
                        }
                    } else {
                        writeLog("trying to load user: " + user.getLoginName());
                        // An existing user is loaded as a person, and the job's account is added
                        // to their accounts if it is not there yet. A failure here is traced and
                        // logged but does not stop handling.
                        person = Person.fromUser(user, request);
                        try {
                            List<Account> accounts = person.getPersonAccounts();
                            if (!accounts.contains(job.getAccount())) {
                                accounts.add(job.getAccount());
                            }
                            person.setPersonAccounts(accounts);
                            Person.save(person, false, request);
                        } catch (Exception e) {
                            writeLog("error trying to load user " + user.getLoginName() + ": " + e);
                            LOG.error("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                    + code + ", answer:" + answer + ", ERROR: Could not add this account to the user: "
                                    + e.toString());
                        }

                        writeLog("Incoming SMS: " + originatorAddress + " User existed, but not registered to this job.");
                    }

                    try {
                        // Inserts the assignment of this person to the job with status "2" and the
                        // current time as last_updated. A failure is only traced.
                        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        Database database = new TableCreatingDatabase(new DataSourceDatabase(imcmsSystem.getDatabaseService().getDataSource()));
                        database.execute(new InsertIntoTableDatabaseCommand("_smsworkflow_person_assignments",
                                new Object[][] { { "job_id", job.getId() }, { "person_id", person.getId() },
                                        { "status", "2" },
                                        { "last_updated", dfD.format(Calendar.getInstance().getTime()) } }));
                    } catch (Exception e) {
                        writeLog("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                + code + ", answer:" + answer + ", ERROR: Could not create new personAssignment: "
                                + e.toString());
                    }

                    // The job's assignments are searched by number again. If the assignment is
                    // still missing, the free-text path below ends the request with a logged
                    // error.
                    try {
                        personAssignment = getPersonAssignmentForNumber(job.getPersonAssignments(request),
                                originatorAddress);
                    } catch (Exception e) {
                        writeLog("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                + code + ", answer:" + answer + ", ERROR: getPersonAssignmentForNumber: "
                                + e.toString());
                    }
                    if (personAssignment == null) {
                        writeLog("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                + code + ", answer:" + answer + ", ERROR: Could not get personAssignment");
                    }
                }

                // The clarified answer, not the raw answer, is what is compared with the statuses.
                String clarifiedAnswer = checkAnswer(job, answer);
                writeLog("answer: " + answer + " clarifiedanswer: " + clarifiedAnswer);

                boolean messageHasBeenMatched = false;

                // Loads the job's statuses of group 2, ordered by sort_key from high to low; each
                // row is [id, code].
                String sql = "SELECT id, code FROM _smsworkflow_status WHERE meta_id=? and `group`=2 ORDER by sort_key DESC";
                String[][] statuses = dbUtil.sqlQueryMulti(sql, new String[] { "" + job.getId() });
                writeLog("Statuses loaded: " + statuses.length);
                // There is no exit on a match, so the last matching status in this order, the one
                // with the lowest sort_key, wins. Without free text, a status matches when the
                // answer starts with its code, ignoring case and whitespace inside the code. With
                // free text, the whole answer must equal the code. Example: answer "YESPLEASE"
                // matches code "YES" only when free text is off.
                for (String[] status : statuses) {
                    String trimmedStatus = status[1].replaceAll("\\s+", "");

                    if (!job.getAllowFreeText()) {
                        writeLog("Freetext not allowed. Checking if " + clarifiedAnswer.toUpperCase()
                                        + " starts with " + trimmedStatus.toUpperCase());
                        if (clarifiedAnswer.toUpperCase().startsWith(trimmedStatus.toUpperCase())) {
                            messageHasBeenMatched = true;
                            personAssignmentStatus = status[0];
                            writeLog("Status selected: " + status[0]);
                        }
                    }
                    if (job.getAllowFreeText()) {
                        writeLog("Freetext allowed. Checking if " + clarifiedAnswer.toUpperCase() + " equals "
                                        + trimmedStatus.toUpperCase());
                        if (clarifiedAnswer.trim().equalsIgnoreCase(trimmedStatus)) {
                            messageHasBeenMatched = true;
                            personAssignmentStatus = status[0];
                            writeLog("Status selected: " + status[0]);
                        }
                    }
                }

                // On a free-text job, an unmatched answer is stored as a free-text message instead
                // of failing. The status is then cleared, so no assignment status is updated.
                if (!messageHasBeenMatched && job.getAllowFreeText()) {
                    messageHasBeenMatched = true;
                    writeLog("Freetextmessage");

                    // TimeStamp is parsed as yyyyMMdd HH:mm:ss. An unparsable or empty value is
                    // logged twice, once in the catch and once in the null check, and the arrival
                    // time is used instead.
                    Date sendDate = null;
                    try {
                        SimpleDateFormat dfRaw = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        sendDate = dfRaw.parse(timeStamp);
                    } catch (Exception e) {
                        errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                + code + ", answer:" + answer + ", ERROR: Could not parse timeStamp";
                        LOG.error(errorText);
                    }

                    if (null == sendDate) {
                        errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                + code + ", answer:" + answer + ", ERROR: Could not parse timeStamp";
                        LOG.error(errorText);
                        sendDate = new Date(); // the time of arrival stands for it
                    }

                    try {
                        Calendar calendar = Calendar.getInstance();

                        if (dbUtil == null) {
                            errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                    + code + ", answer:" + answer
                                    + ", ERROR: Could not save freetext message: dbUtil is null";
                            writeLog(errorText);
                            LOG.error(errorText);
                            return;
                        }

                        // The free-text row stores a person id, so a missing assignment or person
                        // ends the request with no reply and no HTTP error.
                        if (personAssignment == null) {
                            writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                                    strippedMessage, ericssonId, "Could not save freetext message: personAssignment is null", message,
                                    prefix, code);

                            errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                    + code + ", answer:" + answer
                                    + ", ERROR: Could not save freetext message: personAssignment is null";
                            writeLog(errorText);
                            LOG.error(errorText);
                            return;
                        }

                        if (personAssignment.getPerson() == null) {
                            writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                                    strippedMessage, ericssonId, "Could not save freetext message: personAssignment.getPerson() is null",
                                    message, prefix, code);

                            errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                    + code + ", answer:" + answer
                                    + ", ERROR: Could not save freetext message: personAssignment.getPerson() is null";
                            writeLog(errorText);
                            LOG.error(errorText);
                            return;
                        }

                        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        sql = "INSERT INTO _smsworkflow_freetext_messages (senddate, receiveddate, job_id, originator, ericsson_id, message, user, account_id) VALUES (?,?,?,?,?,?,?,?)";

                        // Skip past prefix and code in the raw message, ignoring what the stripped message left out
                        String freeTextMessage = message;
                        // Worked example: message " ab-123 hi" with prefix "AB" and code "123"
                        // takes five steps. The space and the dash are skipped on the way,
                        // posInMessage ends at 7, and the stored text is "hi" after trimming. This
                        // keeps the spacing and punctuation of the free text, which the stripped
                        // message lost.
                        int posInCode = 0;
                        int posInMessage = 0;
                        while (posInCode < (code.length() + prefix.length())) {
                            posInCode++;
                            while (String.valueOf(freeTextMessage.charAt(posInMessage)).matches("\\W")) {
                                posInMessage++;
                            }
                            posInMessage++;
                        }
                        freeTextMessage = freeTextMessage.substring(posInMessage, freeTextMessage.length());

                        // Stores the send time, receipt time, job, sender, message id and text,
                        // with the person's id in the user column and the job's account.
                        dbUtil.sqlUpdateQuery(sql, new Object[] { dfD.format(sendDate),
                                dfD.format(calendar.getTime()), job.getId(), originatorAddress,
                                ericssonId, freeTextMessage.trim(), personAssignment.getPerson().getId(),
                                job.getAccount().getId() });

                        personAssignmentStatus = "";
                        writeLog("Message saved");
                    } catch (Exception e) {
                        writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                                strippedMessage, ericssonId, "Could not save freetext message: Database error", message,
                                prefix, code);

                        writeLog("error receiving freetext: " + e);

                        errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:"
                                + code + ", answer:" + answer + ", ERROR: Could not save freetext message: "
                                + e.toString();

                        LOG.error(errorText);
                        return;
                    }
                }

                // On a job without free text, an answer that matched no status is reported to the
                // sender as a missing yes/no answer.
                if (!messageHasBeenMatched) {
                    writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                            strippedMessage, ericssonId, "Could not be matched with predefined answer", message,
                            prefix, code);
                    writeLog("error reading message yesorno");
                    errorText = "Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:" + code
                            + ", answer:" + answer + ", ERROR: MISSING_YES_NO";
                    LOG.error(errorText);
                    sendError(originatorAddress, request, response, client, SystemProperties.Prop.MESS_MISSING_YES_NO
                                    .getString(), "Missing yesorno");
                    return;
                }

                // Only a matched predefined answer updates the assignment's status.
                if (!personAssignmentStatus.equals("")) {
                    jobMapper.updatePersonAssignmentStatus(personAssignment.getId(), personAssignmentStatus);

                }

                // Status 204 marks success with no body. It is set before the automatic reply, so
                // a failed reply does not change it.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);

                // A reply goes out only when the job's receive-success text is non-blank. The text
                // actually sent comes from the message texts loaded earlier, not from that field.
                if (!job.getMessageReceiveSuccess().trim().equals("")) {
                    SimpleSms simpleSms = new SimpleSms(originatorAddress, smsMessageTexts.getReseivedMessage(), "");
                    String[] responseValues = new String[0];
                    try {
                        // A send failure is traced and logged with status Error and the empty
                        // response array.
                        responseValues = smsSender.sendSms(simpleSms);
                        writeLog(request, String.valueOf(job.getId()), simpleSms.getDestination(), "OK",
                                simpleSms.getMessage(), originatorAddress, job.getAccount().getId(), responseValues);
                    } catch (SmsException e) {
                        writeLog("Error while sending reply: " + e.toString() + " Error message: " + e.getMessage()
                                + " SMS: " + simpleSms.getMessage() + " Destination: "
                                + simpleSms.getDestination() + " Originator: " + originatorAddress);
                        writeLog(request, String.valueOf(job.getId()), simpleSms.getDestination(), "Error",
                                simpleSms.getMessage(), originatorAddress, job.getAccount().getId(), responseValues);
                    }
                } else {
                    writeLog("Automated response is not sent, message was empty");
                }
            } catch (Exception e) {
                // Any other failure is logged and answered through sendError. The final received
                // log entry below is still written afterwards.
                writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress, "",
                        strippedMessage, ericssonId, "Error occured", message, prefix, code);
                writeLog("Error: " + e);
                LOG.error("Incoming SMS: " + originatorAddress + ", mess:" + strippedMessage + ", code:" + code
                        + ", answer:" + answer + ", ERROR: " + e.toString());
                sendError(originatorAddress, request, response, client,
                        SystemProperties.Prop.MESS_COULD_NOT_FIND_JOB_FOR_CODE.getString() + " \"" + code + "\".",
                        "Handling crashed. Error: " + e.toString() + ". message: " + message);
            }
            try {
                // Runs after normal completion or after the catch above, but not after an early
                // return. It records the chosen status, which is empty for free text.
                writeReceiveLog(request, job.getId(), job.getAccount().getId(), originatorAddress,
                        personAssignmentStatus, strippedMessage, ericssonId, "", message, prefix, code);
            } catch (Exception e) {
                writeLog("Error: " + e.toString());
            }
        } else {
            // Repeater SMS
            try {
                // the leading characters of a repeater SMS need match no job
                String logJobId = String.valueOf(null != job ? job.getId() : 0);
                // Log entries use the job's id and account when the leading characters also
                // matched a job code; otherwise they use job id 0 and the account named by the REP
                // code.
                int logAccountId = null != job ? job.getAccount().getId() : account.getId();

                // Only a sender who is a messenger for the account may forward; for anyone else an
                // error is logged and no SMS is sent.
                boolean isMessengerForAccount = AccountUtils.isMessengerForAccount(originatorAddress, account,
                        request);
                // An answer of INFO asks for a summary without forwarding anything.
                boolean isInfoMessage = answer.trim().equalsIgnoreCase("INFO");

                if (isMessengerForAccount) {
                    List<SimpleSms> allSms = new ArrayList<>();

                    // Get all persons from account
                    if (null != account) {
                        List<Person> personList = PersonUtils.getAllPersonnelForAccount(account, true, request);
                        for (Person person : personList) {

                            // Recipients are the personnel's stripped mobile numbers. contains
                            // relies on SimpleSms equality to drop repeated numbers.
                            String mobile = person.getMobileStripped();
                            SimpleSms newSimpleSms = new SimpleSms(mobile, answer, "");
                            if (!allSms.contains(newSimpleSms)) {
                                allSms.add(newSimpleSms);
                            }
                        }
                    }

                    boolean isRealSending = false;
                    int sendCount = 0;
                    // Forwards to each recipient and counts only the sends that did not throw.
                    // isInfoMessage is then set so the sender also gets a summary of the real
                    // sending. Example: three recipients with one failing send report 3 persons
                    // and 2 sent.
                    if (!isInfoMessage && !allSms.isEmpty()) {
                        String[] responseValues;

                        for (SimpleSms simpleSms : allSms) {
                            responseValues = new String[0];
                            try {
                                responseValues = smsSender.sendSms(simpleSms);
                                ++sendCount;

                                writeLog(request, logJobId, simpleSms.getDestination(), "OK",
                                        simpleSms.getMessage(), originatorAddress,
                                        logAccountId, responseValues);

                            } catch (Exception e) {
                                LOG.error("Send repeated SMS to " + simpleSms.getDestination() + " failed!", e);

                                writeLog(request, logJobId, simpleSms.getDestination(),
                                        "Error", simpleSms.getMessage(), originatorAddress,
                                        logAccountId, responseValues);
                            }
                        }
                        isRealSending = true;
                        isInfoMessage = true;
                    }
                    // For INFO nothing is forwarded: the summary lists the numbers that would have
                    // been used and reports zero sent. The debug log gets the full list, and the
                    // sender gets the account name with the person and send counts.
                    if (isInfoMessage) {
                        // Send info SMS
                        String str = "Incoming repeater SMS: " + originatorAddress + ", mess:" + strippedMessage
                                        + ", code:" + code + ", text:" + answer + ".\n" + "Konto: "
                                        + account.getName() + "\n" + "Personer: " + allSms.size() + "st.\n"
                                        + "(Alla godkända)\n"
                                        + "" + (isRealSending ? "Skickar skarpt till" : "EJ skickat skarpt. Skulle skickat till")
                                        + ":";
                        for (Sms sms : allSms) {
                            str += "\nNbr: " + sms.getDestination();
                        }
                        LOG.debug(str);

                        SimpleSms simpleSms = new SimpleSms(originatorAddress, "Konto: " + account.getName() + "\n"
                                        + "Personer: " + allSms.size() + "st. (bara godkända)\n" + "Skickade: "
                                        + sendCount + "st.\n" + (isRealSending ? "Skickat skarpt." : "EJ skickat skarpt."),
                                "");

                        String responseValues[] = new String[0];
                        try {
                            responseValues = smsSender.sendSms(simpleSms);
                            writeLog(request, logJobId, simpleSms.getDestination(), "OK",
                                    simpleSms.getMessage(), originatorAddress, logAccountId, responseValues);
                        } catch (Exception e) {
                            LOG.error("Send repeater SMS info error:\n" + str + "\n", e);
                            writeLog(request, logJobId, simpleSms.getDestination(), "Error",
                                    simpleSms.getMessage(), originatorAddress, logAccountId, responseValues);
                        }
                    }
                } else {
                    LOG.error("Send repeater SMS info error: Not messenger for account!");
                }
            } catch (Exception e) {
                // A crash anywhere in the repeater path is answered through sendError with the
                // job-code error text.
                sendError(originatorAddress, request, response, client,
                        SystemProperties.Prop.MESS_COULD_NOT_FIND_JOB_FOR_CODE.getString() + " \"" + code + "\".",
                        " Repeater handling crashed. Error: " + e.toString() + " Message: " + message);
                LOG.error("Repeater SMS handling crashed! Error: " + e.toString());
            }
        }
        // Traced at the end of every path that did not return early.
        writeLog("done ");
    }

    /**
     * Returns the first assignment whose person's mobile equals the sender number exactly, or null
     * when none does. The address, already rewritten from a leading 46 to a leading 0, must match
     * the stored form of the mobile. Each assignment must carry a person, since its mobile is read
     * without a check.
     */
    private PersonAssignment getPersonAssignmentForNumber(Collection<PersonAssignment> personAssignments,
            String originatorAddress) {
        for (PersonAssignment personAssignment : personAssignments) {
            Person person = personAssignment.getPerson();
            String fixedMobileNumber = person.getMobile();
            if (originatorAddress.equals(fixedMobileNumber)) {
                return personAssignment;
            }
        }
        return null;
    }

    /**
     * Texts the sender the fixed could-not-interpret message whatever errorMessage says, and logs
     * it as OK with job "0" and account 0. It then ends the response with status 400 and
     * errorMessage. A null address skips the SMS but still sets the status.
     */
    private void sendError(String originatorAddress, HttpServletRequest request, HttpServletResponse response,
            String client, String errorMessage, String extra) throws IOException {
        if (null != originatorAddress) {
            SmsSender smsSender = ImSmsSender.getInstance(new ImSmsSenderFactory(), client, request);

            SimpleSms simpleSms = new SimpleSms(originatorAddress,
                    SystemProperties.Prop.MESS_COULD_NOT_INTERPRET_MESSAGE.getString(), "");
            String responseValues[] = smsSender.sendSms(simpleSms);
            writeLog(request, "0", simpleSms.getDestination(), "OK", simpleSms.getMessage(), originatorAddress, 0,
                    responseValues);
        }
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
    }

}
