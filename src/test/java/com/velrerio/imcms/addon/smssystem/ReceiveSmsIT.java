/*
 * Plays the SMS gateway against the receiver servlet and checks what each message leads to: a
 * status on the assignment, stored free text, registration of unknown numbers, logged errors with
 * or without a reply, and a messenger relaying a text to an account's approved persons. Each test
 * builds its own account, persons and job through the admin forms, then calls receive and reads
 * the received-SMS log, the assignment table and the gateway log. Outgoing SMS are counted before
 * each step and only the lines after that count are checked.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class ReceiveSmsIT {

    /**
     * One in status, Ja with code JA, and one out status, Bokad, in the form layout of the account
     * and job forms.
     */
    private static final String[] STATUSES = {"inId", "", "inName", "Ja", "inValue", "JA", "inMark", "", "inColor", "", "inDisplayColor", "",
            "outId", "", "outName", "Bokad", "outValue", "Du är bokad", "outMark", "", "outColor", ""};
    /**
     * The reply sent back for some messages that cannot be handled.
     */
    private static final String NOT_UNDERSTOOD = "Ditt SMS kunde inte tolkas. Kontrollera koden och försök igen.";

    /** The job form's fields: the statuses above and the given ones. */
    private static String[] withStatuses(String... namesAndValues) {
        // The given fields go first, the statuses after them.
        String[] all = java.util.Arrays.copyOf(namesAndValues, namesAndValues.length + STATUSES.length);
        System.arraycopy(STATUSES, 0, all, namesAndValues.length, STATUSES.length);
        return all;
    }

    /** Sends an SMS to the receiver as the gateway does; returns the HTTP status. */
    private static int receive(String originator, String message) {
        Browser gateway = new Browser();
        // MessageId and TimeStamp are always sent; originator and message only when non-null, so a
        // test can leave either out. The message is URL-encoded, so its spaces arrive as plus
        // signs.
        gateway.get("/servlet/SmsReceiverServlet?MessageId=4711&TimeStamp=20261217%2012:00:00"
                + (null != originator ? "&OriginatorAddress=" + originator : "")
                + (null != message ? "&Message=" + URLEncoder.encode(message, StandardCharsets.UTF_8) : ""));
        // The tests expect 204 for a handled message and 400 for a refused one.
        return gateway.status;
    }

    private static List<String[]> sentSince(int sentBefore) {
        List<String[]> sent = Browser.sentSms();
        // Only the lines logged after the given count.
        return sent.subList(sentBefore, sent.size());
    }

    /** An account with the statuses above, an approved person with the mobile number and a job the person was asked about; returns the job's id. */
    private static int jobWithAskedPerson(Browser admin, String accountCode, String mobile, String... jobFields) {
        int accountId = admin.createAccount("Konto " + accountCode, accountCode, STATUSES);
        int personId = admin.createPerson("Person", accountCode, mobile, accountId, "APPROVED");
        // The job code is the account code plus 01, e.g. RA gives RA01, which the test messages
        // name.
        int jobId = admin.createJob(accountId, "Jobb " + accountCode, accountCode + "01", "2098-03-03", withStatuses(jobFields));
        // Assigning sends the inquiry, so the person counts as asked.
        admin.post("/servlet/JobServlet", "JOB_ID", jobId + "", "action", "assign", "PERSON_ID", personId + "");
        return jobId;
    }

    /**
     * Newest row of the received-SMS log; the column name is put into the SQL as given.
     */
    private static String lastReceived(String column) {
        return Browser.value("SELECT " + column + " FROM _smsworkflow_received_sms_log ORDER BY id DESC LIMIT 1");
    }

    @Test
    public void assignedPersonAnswersAndGetsTheJobsReply() {
        int jobId = jobWithAskedPerson(Browser.admin(), "RA", "0703000001", "messageReceiveSuccess", "Tack för ditt svar!");
        int sentBefore = Browser.sentSms().size();

        // Prefix, code and answer in lower case are still accepted.
        assertEquals(204, receive("46703000001", "dk ra01 ja"));
        String yes = Browser.value("SELECT id FROM _smsworkflow_status WHERE meta_id = ? AND `group` = 2", jobId);
        assertEquals(yes, Browser.value("SELECT status FROM _smsworkflow_person_assignments WHERE job_id = ?", jobId));
        assertEquals("46703000001 Tack för ditt svar!", sentSince(sentBefore).get(0)[1] + " " + sentSince(sentBefore).get(0)[3]);
        // The reply is also logged against the job with status OK.
        assertEquals("OK", Browser.value("SELECT status FROM _smsworkflow_sms_log WHERE job_id = ? AND message = 'Tack för ditt svar!'", jobId));
        // The log keeps the message with its spaces removed, the prefix upper-cased and the code
        // as typed: dkra01ja, DK, ra01.
        assertEquals(yes + " dkra01ja DK ra01", lastReceived("status") + " " + lastReceived("message") + " " + lastReceived("prefix") + " " + lastReceived("code"));
    }

    @Test
    public void freeTextIsKeptForTheJobsMessagePage() {
        Browser admin = Browser.admin();
        int jobId = jobWithAskedPerson(admin, "RB", "0703000002", "allowFreeText", "true");

        // With allowFreeText, a text that matches no answer is kept as free text for the job.
        assertEquals(204, receive("46703000002", "DK RB01 Jag kan efter lunch"));
        assertEquals("Jag kan efter lunch", Browser.value("SELECT message FROM _smsworkflow_freetext_messages WHERE job_id = ?", jobId));
        // The message page shows the sender's number in local form, with a leading 0.
        assertTrue(admin.get("/smsworkflow/admin/jobs/" + jobId + "/sms2").contains("<td>0703000002</td><td>Jag kan efter lunch</td>"));

        // a per cent sign, and no time stamp: the time of arrival stands for it
        new Browser().get("/servlet/SmsReceiverServlet?OriginatorAddress=46703000002&Message=DK%20RB01%20Till%20100%25%20klar");
        // %25 decodes to a per cent sign, which is kept in the text.
        assertEquals("Till 100% klar", Browser.value("SELECT message FROM _smsworkflow_freetext_messages WHERE job_id = ? ORDER BY id DESC LIMIT 1", jobId));
    }

    @Test
    public void unknownNumbersAreRegisteredUnlessTheJobRequiresIt() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Anmälan AB", "RC", STATUSES);
        int knownId = admin.createPerson("Cesar", "Carlén", "0703000003", accountId, "APPROVED");
        int openJobId = admin.createJob(accountId, "Öppet hus", "RC01", "2098-03-05", withStatuses());
        // registrationRequired makes this second job refuse numbers that are not registered.
        int closedJobId = admin.createJob(accountId, "Fest", "RC02", "2098-03-06", withStatuses("registrationRequired", "true"));

        // An unknown number answering the open job gets a new user and an assignment.
        assertEquals(204, receive("46703999001", "DK RC01 JA"));
        String newPersonId = Browser.value("SELECT other_phone FROM users WHERE login_name = '0703999001'");
        assertEquals(newPersonId, Browser.value("SELECT person_id FROM _smsworkflow_person_assignments WHERE job_id = ?", openJobId));
        // The new user is given the unregistered role.
        assertEquals("smsworkflow_unregisteredRole", Browser.value("SELECT r.role_name FROM roles r JOIN user_roles_crossref c ON c.role_id = r.role_id"
                + " JOIN users u ON u.user_id = c.user_id WHERE u.login_name = '0703999001' AND r.role_name LIKE '%unregistered%'"));

        // A known person answering adds a second assignment and leaves their account status at
        // APPROVED.
        assertEquals(204, receive("46703000003", "DK RC01 JA"));
        assertEquals("2", Browser.value("SELECT COUNT(*) FROM _smsworkflow_person_assignments WHERE job_id = ?", openJobId));
        assertEquals("APPROVED", Browser.value("SELECT text FROM imcms_text_doc_texts WHERE doc_id = ? AND no = ?", knownId, 7000000 + accountId));

        int sentBefore = Browser.sentSms().size();
        // The job that needs registration refuses the unknown number with 400 and the
        // not-understood reply, and creates no user.
        assertEquals(400, receive("46703999002", "DK RC02 JA"));
        assertEquals(NOT_UNDERSTOOD, sentSince(sentBefore).get(0)[3]);
        assertEquals("Personassignment is null and registration is required", lastReceived("error"));
        assertNull(Browser.value("SELECT user_id FROM users WHERE login_name = '0703999002'"));
        // The new user's password is not the number itself.
        assertFalse("0703999001".equals(Browser.value("SELECT login_password FROM users WHERE login_name = '0703999001'")));
        assertEquals("0", Browser.value("SELECT COUNT(*) FROM _smsworkflow_person_assignments WHERE job_id = ?", closedJobId));
    }

    @Test
    public void messagesThatCannotBeHandledAreLoggedAndSomeAnswered() {
        int jobId = jobWithAskedPerson(Browser.admin(), "RD", "0703000004");
        // Each case holds originator, message and the expected error; none of them is answered by
        // SMS.
        String[][] cases = {{null, "DK RD01 JA", "No originator address"}, {"46703000004", null, "No message"},
                {"46703000004", "XY RD01 JA", "Prefix could not be found"}, {"46703000004", "DK RD", "Could not parse code"}};
        int sentBefore = Browser.sentSms().size();
        for (String[] sms : cases) {
            receive(sms[0], sms[1]);
            assertEquals(sms[2], lastReceived("error"));
        }
        // None of the four cases sent an SMS.
        assertEquals(0, sentSince(sentBefore).size());

        // An unknown job code and an unmatched answer are both refused and answered, giving two
        // SMS in all since the count.
        assertEquals(400, receive("46703000004", "DK ZZ99 JA"));
        assertEquals("Could not find job", lastReceived("error"));
        assertEquals(400, receive("46703000004", "DK RD01 kanske"));
        assertEquals("Could not be matched with predefined answer", lastReceived("error"));
        assertEquals(2, sentSince(sentBefore).size());
        assertEquals("46703000004 " + NOT_UNDERSTOOD, sentSince(sentBefore).get(1)[1] + " " + sentSince(sentBefore).get(1)[3]);
        // The assignment keeps its starting status 1 after all these messages.
        assertEquals("1", Browser.value("SELECT status FROM _smsworkflow_person_assignments WHERE job_id = ?", jobId));
    }

    @Test
    public void messengerRepeatsATextToTheAccountsApprovedPersons() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Repeter AB", "RE");
        admin.createPerson("Erik", "Ek", "0703000005", accountId, "APPROVED");
        admin.createPerson("Frida", "Fors", "0703000006", accountId, "APPROVED");
        admin.createPerson("Gösta", "Gren", "0703000007", accountId, "NEW");
        // The job's code RE01 is what the messenger's texts begin with.
        admin.createJob(accountId, "Utskick", "RE01", "2098-03-08");
        String messengerId = Browser.value("SELECT user_id FROM users WHERE login_name = 'redaktor'");
        // Adds the user with login redaktor as the account's messenger.
        admin.post("/smsworkflow/admin/rights/submit", "action", "save_messengers", "account_id", accountId + "", "add", "1", "user_id_add", messengerId);
        int sentBefore = Browser.sentSms().size();

        // INFO sends a summary only back to the sender: two approved persons counted, the NEW one
        // left out.
        receive("46705550001", "DKRE01 REPRE INFO");
        assertEquals(1, sentSince(sentBefore).size());
        assertEquals("46705550001", sentSince(sentBefore).get(0)[1]);
        assertTrue(sentSince(sentBefore).get(0)[3].startsWith("Konto: Repeter AB\nPersoner: 2st. (bara godkända)\nSkickade: 0st."));

        // Any other text is repeated to each approved person, then a summary with the sent count
        // goes back to the sender.
        receive("46705550001", "DKRE01 REPRE Samling kl 9 i morgon");
        List<String[]> sent = sentSince(sentBefore + 1);
        assertEquals(3, sent.size());
        assertEquals("46703000005 Samling kl 9 i morgon", sent.get(0)[1] + " " + sent.get(0)[3]);
        assertEquals("46703000006 Samling kl 9 i morgon", sent.get(1)[1] + " " + sent.get(1)[3]);
        assertTrue(sent.get(2)[3].contains("Skickade: 2st.\nSkickat skarpt."));

        // The same kind of text from an approved person's own number sends nothing; the count
        // stays at 4.
        receive("46703000005", "DKRE01 REPRE Från fel nummer");
        assertEquals(4, sentSince(sentBefore).size());

        // the leading characters need match no job
        receive("46705550001", "DKZZ99 REPRE Ingen jobbkod");
        // Again two repeats and a summary, even though no job has the code ZZ99.
        sent = sentSince(sentBefore + 4);
        assertEquals(3, sent.size());
        assertEquals("46703000006 Ingen jobbkod", sent.get(1)[1] + " " + sent.get(1)[3]);
    }
}
