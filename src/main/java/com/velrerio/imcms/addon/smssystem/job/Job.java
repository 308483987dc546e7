/*
 * Job holds one SMS job, stored in a CMS TextDocument whose numbered text fields and account menu
 * carry its state. fromDocument builds a Job from such a document, and save writes the fields
 * back, relinks the account and updates or deletes rows in the _smsworkflow_status table from the
 * two status arrays. The document is shared state: the job's id comes from it, so it must be set
 * before getId, equals, save or the mapper-backed methods are used. The static error helpers keep
 * a list of Error codes per page view in request attributes, and writeLog appends timestamped
 * lines to a log file under the web application's /WEB-INF/logs.
 */
package com.velrerio.imcms.addon.smssystem.job;

import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.addon.smssystem.PageView;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DatabaseService;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.TemplateService;
import com.velrerio.imcms.api.TextDocument;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Job implements Serializable {

    public static enum Parameter {
        PERSON_ID,
        PERSON_ASSIGNMENT_ID,
        JOB_ID,
        JOB_NAME,
        JOB_CODE,
        JOB_DESCRIPTION,
        JOB_DATE,
        JOB_START_TIME,
        JOB_END_TIME,
        JOB_MAX_EMPLOYEE_COUNT,
        JOB_STATUS,
        MESSAGE_TYPE,
        MESSAGE_TEXT,
    }

    /**
     * Gets the full exception text from SystemUtils.getException in the save error paths, while
     * writeLog only records e.toString().
     */
    private static final Logger LOG = Logger.getLogger(Job.class);

    /**
     * Text field numbers inside the job document. Each one is written in save and read back in
     * fromDocument, so a new field has to be added to both methods or it will not survive a round
     * trip.
     */
    public static final int TXT_NAME = 1;
    public static final int TXT_STATUS = 28000;
    public static final int TXT_CODE = 28001;
    public static final int TXT_DESCRIPTION = 28002;
    public static final int TXT_MESSAGETEXT1 = 28003;
    public static final int TXT_MESSAGERECEIVESUCCESS = 28004;
    public static final int TXT_APPENDDATETIMETOMESSAGE = 28018;
    public static final int TXT_JOBDATETEXT = 28019;
    public static final int TXT_JOBTIME0 = 28020;
    public static final int TXT_JOBTIME1 = 28021;
    public static final int TXT_JOBDATETEXTLUCENE = 28022;
    public static final int TXT_MESSAGE2ISACTIVE = 28023;
    public static final int TXT_MESSAGE1ISACTIVE = 28024;

    public static final int TXT_REGISTRATIONREQUIRED = 28025;
    public static final int TXT_ALLOWFREETEXT = 28026;
    public static final int TXT_MESSAGEMOBILEREPLYLIST = 28027;
    public static final int TXT_USEPREDEFINED = 28028;
    public static final int TXT_APPENDNUMBERTOMESSAGE = 28029;
    public static final int TXT_APPENDSTATUSESTOMESSAGE = 28030;
    public static final int TXT_SHOWDATEINSCRIPT = 28031;
    public static final int TXT_SHOWFREETEXTINSCRIPT = 28032;
    public static final int TXT_SHOWTOTALINSCRIPT = 28033;
    public static final int TXT_PREFIX = 28034;

    /**
     * Menu number in the job document that links to the account document. save empties it and adds
     * the current account, and fromDocument reads only its first entry.
     */
    public static final int MENU_ACCOUNT = 28000;
    public static final String TEMPLATE_NAME = SystemUtils.TEMPLATE_NAME;
    /**
     * Request attribute keys are this prefix joined with the page view's toString, so every view
     * keeps its own error list.
     */
    public static final String JOB_PARAM_ERROR = "JOB_ERROR";

    /**
     * Of these codes, save only ever adds COULD_NOT_BE_CREATED or COULD_NOT_BE_SAVED. The rest are
     * added through addError and addErrorAll.
     */
    public static enum Error {
        ACCOUNT_EMPTY,
        NAME_EMPTY,
        CODE_EXISTS,
        CODE_EMPTY,
        CODE_WRONG_FORMAT,
        CODE_CHAR_COUNT,
        DATE_FAILED,
        EMPTY_messageText1,
        COULD_NOT_BE_CREATED,
        COULD_NOT_BE_SAVED,
        TIME_WRONG_FORMAT
    }

    /**
     * save stores the constant name and fromDocument parses it back with valueOf, so renaming a
     * constant makes stored jobs fall back to NEW. The labels contain HTML entities and are meant
     * to be written into HTML as they are.
     */
    public static enum Status {

        NONE("", ""),
        NEW("Opublicerad", "Opublicerade"),
        ACTIVE("Aktuell", "Aktuella"),
        CLOSED("Genomf&ouml;rd", "Genomf&ouml;rda"),;

        private final String label;

        private final String searchLabel;

        private Status(String label, String searchLabel) {
            this.label = label;
            this.searchLabel = searchLabel;
        }

        public String getLabel() {
            return label;
        }

        public String getSearchLabel() {
            return searchLabel;
        }
    }

    /**
     * Appends one line to job_save_log.txt and creates the file when it is missing. A missing logs
     * directory, a file that cannot be created or opened, and write or close errors all end the
     * call quietly without throwing. logMessage must not be null.
     */
    public static void writeLog(String logMessage) {
        String PATH_LOGS = "/WEB-INF/logs";
        String LOG_FILE = "job_save_log.txt";

        File webappPath = Imcms.getPath();

        FileOutputStream fos;
        File log_file;

        File dir = new File(webappPath, PATH_LOGS).getAbsoluteFile();
        log_file = new File(dir, LOG_FILE).getAbsoluteFile();

        // Does file exist, if not, create it
        if (!log_file.exists()) {
            try {
                log_file.createNewFile();
            } catch (Exception e) {
                return;
            }
        }

        try {
            // true opens the file in append mode, so earlier lines are kept.
            fos = new FileOutputStream(log_file, true);
        } catch (FileNotFoundException e) {
            return;
        }

        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDate = dfD.format(new Date());

        // Handle new line or not
        if (!logMessage.equals("")) {
            logMessage = logDate + " " + logMessage + "\n";
        } else {
            logMessage = "\n";
        }

        try {
            // getBytes uses the platform's default charset.
            fos.write(logMessage.getBytes());
        } catch (Exception e) {
            // the stream is closed below all the same
        }

        try {
            fos.close();
        } catch (Exception e) {
            return;
        }

    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }


    public boolean isShowFreetextInScript() {
        return showFreetextInScript;
    }

    public void setShowFreetextInScript(boolean showFreetextInScript) {
        this.showFreetextInScript = showFreetextInScript;
    }

    public boolean isShowTotalInScript() {
        return showTotalInScript;
    }

    public void setShowTotalInScript(boolean showTotalInScript) {
        this.showTotalInScript = showTotalInScript;
    }

    public boolean isShowDateInScript() {
        return showDateInScript;
    }

    public void setShowDateInScript(boolean showDateInScript) {
        this.showDateInScript = showDateInScript;
    }

    /**
     * Two jobs are equal when their documents have the same id. getId reads textDoc, so both jobs
     * need a document set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Job)) return false;

        Job job = (Job) o;

        return getId() == job.getId();
    }

    /**
     * Leaves textDoc null. setTextDoc has to be called before getId, equals or save.
     */
    public Job() {
    }

    public Job(TextDocument textDoc) {
        this.textDoc = textDoc;
    }

    public TextDocument getTextDoc() {
        return textDoc;
    }

    public void setTextDoc(TextDocument textDoc) {
        this.textDoc = textDoc;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * No separate id field exists; the id is always the backing document's id.
     */
    public int getId() {
        return textDoc.getId();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessageReceiveSuccess() {
        return messageReceiveSuccess;
    }

    public void setMessageReceiveSuccess(String messageReceiveSuccess) {
        this.messageReceiveSuccess = messageReceiveSuccess;
    }

    /**
     * Returns "" for a null code and otherwise the code in upper case, so "ab1" gives "AB1". The
     * stored value stays as it was set, and save writes this upper-cased form.
     */
    public String getCode() {
        return StringUtils.defaultString(code).toUpperCase();
    }

    public String getSmsCode() {
        return getCode();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessageText1() {
        return messageText1;
    }

    public void setMessageText1(String messageText1) {
        this.messageText1 = messageText1;
    }

    /**
     * Keeps the array itself. save reads each row as [0] id, [1] name and text, [2] code, [3]
     * mark, [4] color and [5] display color, so every row needs six entries.
     */
    public void setInStatusList(String[][] inStatusList) {
        this.inStatusList = inStatusList;
    }

    public String[][] getInStatusList() {
        return inStatusList;
    }

    /**
     * Rows have the same layout as the in list, except that [2] becomes the message instead of the
     * code and [5] is not read, so five entries per row are enough.
     */
    public String[][] getOutStatusList() {
        return outStatusList;
    }

    public void setOutStatusList(String[][] outStatusList) {
        this.outStatusList = outStatusList;
    }

    public boolean getAppendDateTimeToMessage() {
        return appendDateTimeToMessage;
    }

    public void setAppendDateTimeToMessage(boolean appendDateTimeToMessage) {
        this.appendDateTimeToMessage = appendDateTimeToMessage;
    }

    public boolean getAppendNumberToMessage() {
        return appendNumberToMessage;
    }

    public void setAppendNumberToMessage(boolean appendNumberToMessage) {
        this.appendNumberToMessage = appendNumberToMessage;
    }

    public boolean getAppendStatusesToMessage() {
        return appendStatusesToMessage;
    }

    public void setAppendStatusesToMessage(boolean appendStatusesToMessage) {
        this.appendStatusesToMessage = appendStatusesToMessage;
    }

    public boolean getAllowFreeText() {
        return allowFreeText;
    }

    public void setAllowFreeText(boolean allowFreeText) {
        this.allowFreeText = allowFreeText;
    }

    public boolean getUsePredefined() {
        return usePredefined;
    }

    public void setUsePredefined(boolean usePredefined) {
        this.usePredefined = usePredefined;
    }

    public boolean getRegistrationRequired() {
        return registrationRequired;
    }

    public void setRegistrationRequired(boolean registrationRequired) {
        this.registrationRequired = registrationRequired;
    }

    public String getJobDateText() {
        return jobDateText;
    }

    /**
     * save writes this hyphen-stripped form to TXT_JOBDATETEXTLUCENE next to the plain date, so
     * the two fields always change together.
     */
    public String getJobDateTextLucene() {
        return SystemUtils.stripHyphens(getJobDateText());
    }

    public void setJobDateText(String jobDateText) {
        this.jobDateText = jobDateText;
    }

    public String getJobTime0() {
        return jobTime0;
    }

    public void setJobTime0(String jobTime0) {
        this.jobTime0 = jobTime0;
    }

    public String getJobTime1() {
        return jobTime1;
    }

    public void setJobTime1(String jobTime1) {
        this.jobTime1 = jobTime1;
    }

    /**
     * Get formatted date/time text.
     *
     * @param forceShowDateTime show date/time even if it is not to be appended to messages
     * @return the date/time text, or an empty string if it is not shown
     */
    public String getDateTimeText(boolean forceShowDateTime) {

        // Unless the append flag or the force argument is set, the result is always "".
        if (!appendDateTimeToMessage && !forceShowDateTime) {
            return "";
        }

        // Both times set gives "<date> kl. 08:00 - 16:00". trim removes the leading space when the
        // date text is empty, giving "kl. 08:00 - 16:00".
        if (!"".equals(this.jobTime0) && !"".equals(this.jobTime1)) {
            return (this.jobDateText + " kl. " + this.jobTime0 + " - " + this.jobTime1).trim();
        } else if (!"".equals(this.jobTime0)) {
            return (this.jobDateText + " kl. " + this.jobTime0).trim();
        }

        // Returns the date text untrimmed, and it may be null if it was never set.
        return this.jobDateText;
    }

    /**
     * Uses only the job's append flag, with no forcing.
     */
    public String getDateTimeText() {
        return getDateTimeText(false);
    }

    /**
     * Return job date as date object.
     * @return Job date as date or null if job date is not properly set.
     */
    public Date getDate() {
        // A date text that is not set gives null, and of the parse only ParseException is caught.
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing, and text after the date is ignored.
        try {
            return null != getJobDateText() ? new SimpleDateFormat("yyyy-MM-dd").parse(getJobDateText()) : null;
        } catch (ParseException e) {
            // ignore
        }

        return null;
    }

    public String getDateTimeTextWithLineBreak() {
        String retVal = getDateTimeText();
        // A newline is added only when there is text, so appending the result to a message adds
        // nothing when the date/time is hidden.
        if (!"".equals(retVal)) {
            retVal = "\n" + retVal;
        }

        return retVal;
    }

    /**
     * NONE is also treated as new. A null status makes isNew, isActive and isClosed all return
     * false.
     */
    public boolean isNew() {
        return Status.NEW.equals(status) || Status.NONE.equals(status);
    }

    public boolean isActive() {
        return Status.ACTIVE.equals(status);
    }

    public boolean isClosed() {
        return Status.CLOSED.equals(status);
    }

    /**
     * Every call creates a new JobMapper from the request and queries by this job's document id.
     */
    public Collection<PersonAssignment> getPersonAssignments(HttpServletRequest request) {
        JobMapper jobMapper = new JobMapper(request);
        return jobMapper.getPersonAssignments(getId());
    }

    public Collection<Person> getAssignedPersons(HttpServletRequest request) {
        JobMapper jobMapper = new JobMapper(request);
        return jobMapper.getAssignedPersons(getId());
    }

    /**
     * Logs the call to the save log, then links the employee to this job through JobMapper.
     */
    public void addPerson(int employeeId, HttpServletRequest request) {

        writeLog("Job.addPerson called");
        JobMapper jobMapper = new JobMapper(request);

        jobMapper.addPerson(getId(), employeeId);
    }

    public void setMessage1IsActive(boolean message1IsActive) {
        this.message1IsActive = message1IsActive;
    }

    public boolean getMessage1IsActive() {
        return message1IsActive;
    }

    public void setMessage2IsActive(boolean message2IsActive) {
        this.message2IsActive = message2IsActive;
    }

    public boolean getMessage2IsActive() {
        return message2IsActive;
    }

    /**
     * Writes the job in a fixed order: document attributes, the account menu, the text fields,
     * saveChanges, then the status rows. The returned list is empty on success and holds one error
     * code for each failed stage; isNew only decides which code that is. A failure in the status
     * rows does not undo the document save that already happened.
     */
    public static List<Error> save(Job job, boolean isNew, HttpServletRequest request) {
        writeLog("Starting save");
        List<Error> errors = new ArrayList<Error>();
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        DatabaseService databaseService = imcmsSystem.getDatabaseService();
        DBUtil dbUtil = new DBUtil(databaseService);

        TemplateService templateService = imcmsSystem.getTemplateService();

        try {
            TextDocument jobDoc = job.getTextDoc();

            // Set document attributes
            jobDoc.setHeadline(job.getName());
            // Each save sets the document to approved, adds the job category, sets the template
            // and makes the current user the publisher.
            jobDoc.setPublicationStatus(Document.PublicationStatus.APPROVED);
            jobDoc.addCategory(JobUtils.getJobMainCategory(documentService));
            jobDoc.setTemplate(templateService.getTemplate(Account.TEMPLATE_NAME));
            jobDoc.setPublisher(imcmsSystem.getCurrentUser());

            // Set relationships
            TextDocument.Menu accountMenu = jobDoc.getMenu(MENU_ACCOUNT);

            // First remove all current menu entries
            Document[] accountDocsOld = accountMenu.getDocuments();
            for (Document doc : accountDocsOld) {
                accountMenu.removeDocument(doc);
            }

            // Then add the selected account to the menu
            Account newAccount = job.getAccount();
            if(null != newAccount) {
                accountMenu.addDocument(newAccount.getTextDoc());
            }

            // Set text fields
            jobDoc.setHtmlTextField(TXT_NAME, job.getName());
            jobDoc.setHtmlTextField(TXT_CODE, job.getCode());
            // A null status throws here. The outer catch turns that into an error, and the
            // document is not saved.
            jobDoc.setHtmlTextField(TXT_STATUS, job.getStatus().toString());
            jobDoc.setHtmlTextField(TXT_DESCRIPTION, job.getDescription());
            jobDoc.setHtmlTextField(TXT_MESSAGETEXT1, job.getMessageText1());
            jobDoc.setHtmlTextField(TXT_MESSAGERECEIVESUCCESS, job.getMessageReceiveSuccess());
            // Boolean fields are stored as the text "true" or "false". fromDocument reads them
            // back with the same literals.
            jobDoc.setHtmlTextField(TXT_APPENDDATETIMETOMESSAGE, job.getAppendDateTimeToMessage() + "");
            jobDoc.setHtmlTextField(TXT_APPENDNUMBERTOMESSAGE, job.getAppendNumberToMessage() + "");
            jobDoc.setHtmlTextField(TXT_APPENDSTATUSESTOMESSAGE, job.getAppendStatusesToMessage() + "");
            jobDoc.setHtmlTextField(TXT_JOBDATETEXT, job.getJobDateText());
            jobDoc.setHtmlTextField(TXT_JOBDATETEXTLUCENE, job.getJobDateTextLucene());
            jobDoc.setHtmlTextField(TXT_JOBTIME0, job.getJobTime0());
            jobDoc.setHtmlTextField(TXT_JOBTIME1, job.getJobTime1());
            jobDoc.setHtmlTextField(TXT_REGISTRATIONREQUIRED, job.getRegistrationRequired() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_ALLOWFREETEXT, job.getAllowFreeText() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_USEPREDEFINED, job.getUsePredefined() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_MESSAGE1ISACTIVE, job.getMessage1IsActive() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_MESSAGE2ISACTIVE, job.getMessage2IsActive() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_SHOWDATEINSCRIPT, job.isShowDateInScript() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_SHOWTOTALINSCRIPT, job.isShowTotalInScript() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_SHOWFREETEXTINSCRIPT, job.isShowFreetextInScript() ? "true" : "false");
            jobDoc.setHtmlTextField(TXT_PREFIX, job.getPrefix());

            // The document is saved before the status table is touched, so the status update below
            // runs against an already saved job.
            documentService.saveChanges(jobDoc);

            /* Save new status definitions to the database */
            try {
                // A null status array throws on length and is caught by the inner catch. That
                // happens, for example, for a job loaded by fromDocument without setting the
                // lists.
                String[][] statuses;
                statuses = job.getInStatusList();
                String sql = "UPDATE _smsworkflow_status SET name=?, text=?, mark=?, color=?, code=?, message=?, display_color=? WHERE id=?";

                for (int i = 0; i < statuses.length; i++) {

                    // If all values is empty, delete status
                    if (statuses[i][1].equals("") && statuses[i][2].equals("") && statuses[i][3].equals("") && statuses[i][4].equals("")) {
                        dbUtil.sqlUpdateQuery("DELETE FROM _smsworkflow_status WHERE id=?", new String[]{statuses[i][0]});
                    } else {
                        writeLog("SQL: " + sql + ", " + statuses[i][1] + ", " + statuses[i][1] + ", " + statuses[i][3] + ", " + statuses[i][4] + ", " + statuses[i][2] + ", " + "\"\"" + ", " + statuses[i][5] + ", " + statuses[i][0]);
                        // Placeholders are filled in this order: name and text both from [1], mark
                        // [3], color [4], code [2], message "", display_color [5], and id [0] for
                        // the WHERE clause.
                        dbUtil.sqlUpdateQuery(sql, new String[]{statuses[i][1], statuses[i][1], statuses[i][3], statuses[i][4], statuses[i][2], "", statuses[i][5], statuses[i][0]});
                    }
                }

                statuses = job.getOutStatusList();
                for (int i = 0; i < statuses.length; i++) {

                    // If all values is empty, delete status
                    if (statuses[i][1].equals("") && statuses[i][2].equals("") && statuses[i][3].equals("") && statuses[i][4].equals("")) {
                        dbUtil.sqlUpdateQuery("DELETE FROM _smsworkflow_status WHERE id=?", new String[]{statuses[i][0]});
                    } else {
                        // Out rows store [2] as the message and leave the code empty.
                        // display_color is always "black", whatever the row holds.
                        dbUtil.sqlUpdateQuery(sql, new String[]{statuses[i][1], statuses[i][1], statuses[i][3], statuses[i][4], "", statuses[i][2], "black", statuses[i][0]});
                    }
                }

            } catch (Exception e) {
                writeLog("Error: " + e.toString());
                LOG.error("Job.save() ERROR:\n" + SystemUtils.getException(e, "", false));
                errors.add(isNew ? Error.COULD_NOT_BE_CREATED : Error.COULD_NOT_BE_SAVED);
            }

        } catch (Exception e) {
            writeLog("Error: " + e.toString());
            LOG.error("Job.save() ERROR:\n" + SystemUtils.getException(e, "", false));
            errors.add(isNew ? Error.COULD_NOT_BE_CREATED : Error.COULD_NOT_BE_SAVED);
        }

        return errors;

    }

    /**
     * Builds a Job from a stored document. Only the first account in the menu is used, and a cast
     * or AccountUtils failure leaves the account null. The status arrays are not loaded here and
     * stay null.
     */
    public static Job fromDocument(TextDocument jobDoc, HttpServletRequest request) {
        Job job = new Job(jobDoc);

        // Get relationships
        Document[] accountDocsInJobMenu = jobDoc.getMenu(Job.MENU_ACCOUNT).getDocuments();
        Account account = null;
        if(null != accountDocsInJobMenu && accountDocsInJobMenu.length > 0) {
            try {
                TextDocument accountTextDoc = (TextDocument) accountDocsInJobMenu[0];
                account = AccountUtils.fromDocument(accountTextDoc, request);
            } catch (Exception e) {
                // Ignore
            }
        }
        job.setAccount(account);

        // Get texts
        job.setName(jobDoc.getTextField(TXT_NAME).getHtmlFormattedText());
        job.setCode(jobDoc.getTextField(TXT_CODE).getHtmlFormattedText());

        // An empty or unknown status text makes valueOf throw, so such jobs come back as NEW.
        try {
            job.setStatus(Status.valueOf(jobDoc.getTextField(TXT_STATUS).getHtmlFormattedText()));
        } catch(Exception se) {
            job.setStatus(Status.NEW);
        }

        job.setDescription(jobDoc.getTextField(TXT_DESCRIPTION).getHtmlFormattedText());
        job.setMessageText1(jobDoc.getTextField(TXT_MESSAGETEXT1).getHtmlFormattedText());
        job.setMessageReceiveSuccess(jobDoc.getTextField(TXT_MESSAGERECEIVESUCCESS).getHtmlFormattedText());
        // These three flags count anything except exactly "false" as true, so an empty field reads
        // as true. The flags from 625 on need "true" (any case, trimmed), so an empty field reads
        // as false there.
        job.setAppendDateTimeToMessage(!"false".equals(jobDoc.getTextField(TXT_APPENDDATETIMETOMESSAGE).getHtmlFormattedText()));
        job.setAppendNumberToMessage(!"false".equals(jobDoc.getTextField(TXT_APPENDNUMBERTOMESSAGE).getHtmlFormattedText()));
        job.setAppendStatusesToMessage(!"false".equals(jobDoc.getTextField(TXT_APPENDSTATUSESTOMESSAGE).getHtmlFormattedText()));
        job.setJobDateText(jobDoc.getTextField(TXT_JOBDATETEXT).getHtmlFormattedText());
        job.setJobTime0(jobDoc.getTextField(TXT_JOBTIME0).getHtmlFormattedText());
        job.setJobTime1(jobDoc.getTextField(TXT_JOBTIME1).getHtmlFormattedText());
        job.setRegistrationRequired(jobDoc.getTextField(TXT_REGISTRATIONREQUIRED).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setAllowFreeText(jobDoc.getTextField(TXT_ALLOWFREETEXT).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setUsePredefined(jobDoc.getTextField(TXT_USEPREDEFINED).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setMessage1IsActive(jobDoc.getTextField(TXT_MESSAGE1ISACTIVE).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setMessage2IsActive(jobDoc.getTextField(TXT_MESSAGE2ISACTIVE).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setShowDateInScript(jobDoc.getTextField(TXT_SHOWDATEINSCRIPT).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setShowFreetextInScript(jobDoc.getTextField(TXT_SHOWFREETEXTINSCRIPT).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setShowTotalInScript(jobDoc.getTextField(TXT_SHOWTOTALINSCRIPT).getHtmlFormattedText().trim().equalsIgnoreCase("true"));
        job.setPrefix(jobDoc.getTextField(TXT_PREFIX).getHtmlFormattedText());

        return job;
    }

    public static void addError(PageView.View pageView, Error error, HttpServletRequest request) {
        // The attribute must hold a List<Error> or the cast fails. The list is stored back because
        // it may be new, and a code already in the list is not added again.
        List<Error> errors = null == request.getAttribute(JOB_PARAM_ERROR + pageView.toString()) ? new ArrayList<Error>() : (List<Error>)request.getAttribute(JOB_PARAM_ERROR + pageView.toString());
        if (!errors.contains(error)) {
            errors.add(error);
        }
        request.setAttribute(JOB_PARAM_ERROR + pageView.toString(), errors);
    }

    /**
     * A null errorList adds nothing but still stores the list, so the attribute exists, possibly
     * empty, after the call.
     */
    public static void addErrorAll(PageView.View pageView, List<Error> errorList, HttpServletRequest request) {
        List<Error> errors = null == request.getAttribute(JOB_PARAM_ERROR + pageView.toString()) ? new ArrayList<Error>() : (List<Error>)request.getAttribute(JOB_PARAM_ERROR + pageView.toString());
        if (null != errorList) {
            for (Error error : errorList) {
                if (!errors.contains(error)) {
                    errors.add(error);
                }
            }
        }
        request.setAttribute(JOB_PARAM_ERROR + pageView.toString(), errors);
    }

    /**
     * When no attribute exists, the new empty list is not stored, so adding to it does not reach
     * the request. Use addError for that.
     */
    public static List<Error> getErrors(PageView.View pageView, HttpServletRequest request) {
        return null == request.getAttribute(JOB_PARAM_ERROR + pageView.toString()) ? new ArrayList<Error>() : (List<Error>)request.getAttribute(JOB_PARAM_ERROR + pageView.toString());
    }

    public static void clearErrors(PageView.View pageView, HttpServletRequest request) {
        request.removeAttribute(JOB_PARAM_ERROR + pageView.toString());
    }

    TextDocument textDoc;
    Account account;
    String name;
    String code;
    Status status;
    String description;
    String messageText1;
    String messageReceiveSuccess;
    String[][] inStatusList;
    String[][] outStatusList;
    boolean appendDateTimeToMessage;
    boolean appendNumberToMessage;
    boolean appendStatusesToMessage;
    /**
     * getDate parses this text as yyyy-MM-dd. The two times are free text shown in
     * getDateTimeText.
     */
    String jobDateText;
    String jobTime0;
    String jobTime1;
    String dateTimeText;
    boolean allowFreeText;
    boolean usePredefined;
    boolean registrationRequired;

    boolean showDateInScript;
    boolean showFreetextInScript;
    boolean showTotalInScript;
    String prefix;

    boolean message1IsActive;
    boolean message2IsActive;
}
