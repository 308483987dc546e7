/*
 * Exercises job administration and the SMS flows around jobs against the running webapp: refused
 * job forms, the filtered job list, an inquiry sent to assigned persons, a status set by message,
 * and answers to free text received by SMS. Outgoing SMS are checked by counting the gateway log's
 * lines before an action and reading only the lines after that count, because the log keeps
 * growing across tests. Jobs are dated far ahead so they stay current, except one dated in the
 * past so that it is closed.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class JobsIT {

    /**
     * Statuses in the repeated name/value layout of the account and job forms, each run starting
     * with an empty id: two in statuses, answers Ja and Nej with codes JA and NEJ, and one out
     * status, Bokad.
     */
    private static final String[] STATUSES = {"inId", "", "inName", "Ja", "inValue", "JA", "inMark", "", "inColor", "green", "inDisplayColor", "",
            "inId", "", "inName", "Nej", "inValue", "NEJ", "inMark", "", "inColor", "red", "inDisplayColor", "",
            "outId", "", "outName", "Bokad", "outValue", "Du är bokad ", "outMark", "", "outColor", ""};

    @Test
    public void jobFormRefusesBadInput() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Jobbkonto AB", "JA");
        // This job's code JA01 is what makes the lower-case code tried further down count as
        // taken.
        admin.createJob(accountId, "Flytt", "JA01", "2098-06-15");
        String create = "/smsworkflow/admin/jobs/create/submit";
        // Every field is wrong at once (no account, no name, no code, month 13, an hour without
        // minutes, no inquiry text), and each error must appear on the same page.
        String page = admin.post(create, "form", "job", "accountId", "", "JOB_NAME", "", "JOB_CODE", "", "JOB_DATE", "2098-13-01", "JOB_START_TIME", "8");
        assertTrue(page.contains("V&auml;lj ett konto."));
        assertTrue(page.contains("Namn saknas."));
        assertTrue(page.contains("Kod saknas."));
        assertTrue(page.contains("Datumet ska skrivas &aring;&aring;&aring;&aring;-mm-dd."));
        assertTrue(page.contains("Tiden ska skrivas tt:mm."));
        assertTrue(page.contains("F&ouml;rfr&aring;gan saknas."));
        // A three-character code gives the length error, and the entered name is echoed back
        // escaped in its field.
        page = admin.post(create, "form", "job", "accountId", accountId + "", "JOB_NAME", "Städ", "JOB_CODE", "JA0", "JOB_DATE", "2098-06-15", "messageText1", "?");
        assertTrue(page.contains("Koden har fel antal tecken."));
        assertTrue(page.contains("name=\"JOB_NAME\" value=\"St&auml;d\""));
        page = admin.post(create, "form", "job", "accountId", accountId + "", "JOB_NAME", "Städ", "JOB_CODE", "J-02", "JOB_DATE", "2098-06-15", "messageText1", "?");
        assertTrue(page.contains("Koden f&aring;r bara ha bokst&auml;ver och siffror."));
        // Lower-case ja01 is refused as taken by JA01, so the code check ignores case.
        page = admin.post(create, "form", "job", "accountId", accountId + "", "JOB_NAME", "Städ", "JOB_CODE", "ja01", "JOB_DATE", "2098-06-15", "messageText1", "?");
        assertTrue(page.contains("Koden anv&auml;nds redan"));
        // None of the refused forms may leave a document headed with the name they used.
        assertEquals("0", Browser.value("SELECT COUNT(*) FROM meta WHERE meta_headline = 'Städ'"));
    }

    @Test
    public void jobListFiltersOnStatusAndDateAndClosesPastJobs() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Listkonto AB", "JB");
        admin.createJob(accountId, "Vårstädning", "JB01", "2098-04-10", "JOB_START_TIME", "08:00", "JOB_END_TIME", "12:00");
        // JOB_STATUS NEW is posted ahead of createJob's own ACTIVE, and the NEW filter below finds
        // this job, so the first value of a repeated field is the one kept.
        admin.createJob(accountId, "Höststädning", "JB02", "2098-10-10", "JOB_STATUS", "NEW");
        // Dated in the past, so by the time the list is read the job has been closed.
        int pastId = admin.createJob(accountId, "Julstädning", "JB03", "2020-12-20");
        // status=NONE with a date range lists only the spring job, whose row shows date and times
        // as "kl. start - end" with status Aktuell.
        String list = admin.get("/smsworkflow/admin/jobs/list?status=NONE&date0=2098-04-10&date1=2098-04-30");
        assertTrue(list.contains("<td>V&aring;rst&auml;dning</td>\n\t\t<td>JB01</td>\n\t\t<td>2098-04-10 kl. 08:00 - 12:00</td>\n\t\t<td>Aktuell</td>"));
        assertFalse(list.contains("H&ouml;stst&auml;dning"));
        list = admin.get("/smsworkflow/admin/jobs/list?status=NEW");
        assertTrue(list.contains("H&ouml;stst&auml;dning"));
        assertFalse(list.contains("V&aring;rst&auml;dning"));
        list = admin.get("/smsworkflow/admin/jobs/list?status=CLOSED");
        assertTrue(list.contains("<td>Julst&auml;dning</td>\n\t\t<td></td>"));
        // The closed status is also stored as text number 28000 of the job's document.
        assertEquals("CLOSED", Browser.value("SELECT text FROM imcms_text_doc_texts WHERE doc_id = ? AND no = 28000", pastId));
    }

    @Test
    public void inquiryAssignsPersonsAndStatusMessageSetsTheirStatus() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Flyttkonto AB", "JC", STATUSES);
        int annaId = admin.createPerson("Anna", "Arvidsson", "0702000001", accountId, "APPROVED");
        int boId = admin.createPerson("Bo", "Bengtsson", "0702000002", accountId, "APPROVED");
        admin.get("/smsworkflow/admin/jobs/create?accountId=" + accountId);
        // These options make the inquiry end with the date and times, the number to reply to, and
        // one line per in status, as the expected text shows.
        String[] jobStatuses = {"appendDateTimeToMessage", "true", "appendNumberToMessage", "true", "appendStatusesToMessage", "true",
                "JOB_START_TIME", "08:00", "JOB_END_TIME", "12:00"};
        String[] fields = new String[STATUSES.length + jobStatuses.length];
        System.arraycopy(STATUSES, 0, fields, 0, STATUSES.length);
        System.arraycopy(jobStatuses, 0, fields, STATUSES.length, jobStatuses.length);
        // fields holds the statuses followed by the options, all posted ahead of createJob's
        // defaults.
        int jobId = admin.createJob(accountId, "Flytt", "JC01", "2098-05-20", fields);

        String inquiry = admin.get("/smsworkflow/admin/jobs/" + jobId + "/sms1");
        assertTrue(inquiry.contains("name=\"PERSON_ID\" value=\"" + annaId + "\""));
        // Counted first, so only SMS sent by the assign post are looked at.
        int sentBefore = Browser.sentSms().size();
        // PERSON_ID is repeated once per person, so both persons are assigned in a single post.
        admin.post("/servlet/JobServlet", "JOB_ID", jobId + "", "action", "assign", "PERSON_ID", annaId + "", "PERSON_ID", boId + "");
        List<String[]> sent = Browser.sentSms().subList(sentBefore, Browser.sentSms().size());
        assertEquals(2, sent.size());
        // The mobile's leading 0 is replaced by country code 46 in the destination.
        assertEquals("46702000001", sent.get(0)[1]);
        // Each reply line combines the prefix DK, the job code and one in status's code, e.g. DK
        // JC01 JA for Ja.
        assertEquals("Kan du jobba?\n2098-05-20 kl. 08:00 - 12:00\nSMSa till 71160\nOm Ja skriv\nDK JC01 JA\nOm Nej skriv\nDK JC01 NEJ\n", sent.get(0)[3]);
        // Both new assignments carry status 1 before anyone answers.
        assertEquals("2", Browser.value("SELECT COUNT(*) FROM _smsworkflow_person_assignments WHERE job_id = ? AND status = '1'", jobId));
        // Once assigned, persons are no longer offered on the inquiry page.
        assertFalse(admin.get("/smsworkflow/admin/jobs/" + jobId + "/sms1").contains("name=\"PERSON_ID\""));

        String assignmentId = Browser.value("SELECT id FROM _smsworkflow_person_assignments WHERE job_id = ? AND person_id = ?", jobId, boId);
        // Group 1 holds the out status, here Bokad.
        String bookedId = Browser.value("SELECT id FROM _smsworkflow_status WHERE meta_id = ? AND `group` = 1", jobId);
        // With MESSAGE_TEXT empty, the MESSAGE_TYPE status's text is sent followed by the job's
        // date and times.
        admin.post("/servlet/JobServlet", "JOB_ID", jobId + "", "action", "send", "PERSON_ASSIGNMENT_ID", assignmentId, "MESSAGE_TYPE", bookedId, "MESSAGE_TEXT", "");
        assertEquals("Du är bokad 2098-05-20 kl. 08:00 - 12:00", Browser.sentSms().get(sentBefore + 2)[3]);
        String messages = admin.get("/smsworkflow/admin/jobs/" + jobId + "/sms2?statusFilter=" + bookedId);
        String updated = Browser.value("SELECT last_updated FROM _smsworkflow_person_assignments WHERE id = ?", assignmentId);
        // The row shows the assignment's last_updated cut to its first 16 characters, i.e. down to
        // minutes.
        assertTrue(messages.contains("<td>Bengtsson Bo</td>\n\t\t<td>0702000002</td>\n\t\t<td>Bokad</td>\n\t\t<td>" + updated.substring(0, 16) + "</td>"));
        // Filtering on Bokad leaves out Anna, whose assignment still has status 1.
        assertFalse(messages.contains("Arvidsson"));
    }

    @Test
    public void messagePageAnswersFreeTextOfItsOwnJob() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Svarskonto AB", "JD", STATUSES);
        int personId = admin.createPerson("Cilla", "Carlsson", "0702000003", accountId, "APPROVED");
        // The statuses plus allowFreeText=true, copied into a longer array.
        String[] fields = java.util.Arrays.copyOf(STATUSES, STATUSES.length + 2);
        fields[STATUSES.length] = "allowFreeText";
        fields[STATUSES.length + 1] = "true";
        int[] jobIds = new int[2];
        for (int i = 0; i < 2; i++) {
            // Two jobs with codes JD00 and JD01, each with the same person assigned.
            jobIds[i] = admin.createJob(accountId, "Mässa " + i, "JD0" + i, "2098-07-0" + (i + 1), fields);
            admin.post("/servlet/JobServlet", "JOB_ID", jobIds[i] + "", "action", "assign", "PERSON_ID", personId + "");
        }
        // A Browser that never signed in delivers, as the gateway does, a free text for JD01, the
        // second job.
        new Browser().get("/servlet/SmsReceiverServlet?OriginatorAddress=46702000003&Message=DK%20JD01%20Jag%20kommer%20sent&TimeStamp=20261217%2012:00:00");
        String freetextId = Browser.value("SELECT id FROM _smsworkflow_freetext_messages WHERE job_id = ?", jobIds[1]);
        String bookedId = Browser.value("SELECT id FROM _smsworkflow_status WHERE meta_id = ? AND `group` = 1", jobIds[1]);
        String assignment = "SELECT status FROM _smsworkflow_person_assignments WHERE job_id = ?";

        // Answering the free text with a status sets only the second job's assignment; the first
        // keeps status 1.
        admin.post("/servlet/JobServlet", "JOB_ID", jobIds[1] + "", "action", "send", "freetextmessage", freetextId, "MESSAGE_TYPE", bookedId);
        assertEquals(bookedId, Browser.value(assignment, jobIds[1]));
        assertEquals("1", Browser.value(assignment, jobIds[0]));
        int sentBefore = Browser.sentSms().size();
        // Answering with MESSAGE_TEXT instead sends exactly that text to the person's number.
        admin.post("/servlet/JobServlet", "JOB_ID", jobIds[1] + "", "action", "send", "freetextmessage", freetextId, "MESSAGE_TEXT", "Välkommen!");
        assertEquals("46702000003 Välkommen!", Browser.sentSms().get(sentBefore)[1] + " " + Browser.sentSms().get(sentBefore)[3]);
    }
}
