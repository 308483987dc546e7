/*
 * Sends one message from the admin pages and checks every place the send shows up. It goes to two
 * approved persons and to two extra numbers, one valid and one invalid. The result page, the
 * messages captured by Browser.sentSms, the log page and the CSV export are then checked against
 * each other. The log and export checks take their message ids from the captured messages, so they
 * must run after the send.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SendSmsIT {

    @Test
    public void adminSendsToPersonsAndExtraNumbersAndSeesTheLog() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Skicka AB", "SA");
        int annaId = admin.createPerson("Anna", "Ahl", "0701000001", accountId, "APPROVED");
        int boId = admin.createPerson("Bo", "Bok", "0701000002", accountId, "APPROVED");
        // Cid has status NEW, and the send page must not offer Cid as a recipient.
        admin.createPerson("Cid", "Cox", "0701000003", accountId, "NEW");
        String page = admin.get("/smsworkflow/admin/personnel/sendsms?accountId=" + accountId);
        assertTrue(page.contains("name=\"PERSON_ID\" value=\"" + annaId + "\""));
        assertTrue(page.contains("name=\"PERSON_ID\" value=\"" + boId + "\""));
        assertTrue(!page.contains("Cox Cid"));

        // The captured list may already hold messages from other tests, so only the entries after
        // this count belong to this send.
        int sentBefore = Browser.sentSms().size();
        page = admin.post("/servlet/SmsServlet", "jobId", "0", "PERSON_ID", annaId + "", "PERSON_ID", boId + "",
                "tel_mobile_extra", "070-100 00 09\r\n123", "message", "Möte i morgon kl. 8");
        assertTrue(page.contains("<tr><td>Anna Ahl</td><td>46701000001</td><td>Skickat</td></tr>"));
        assertTrue(page.contains("<tr><td></td><td>46701000009</td><td>Skickat</td></tr>"));
        assertTrue(page.contains("<tr><td></td><td>123</td><td>Fel: Invalid destination: 123</td></tr>"));
        List<String[]> sent = Browser.sentSms().subList(sentBefore, Browser.sentSms().size());
        // Three messages are captured: Anna, Bo and the valid extra number. The failed number 123
        // is not among them. Index 1 holds the recipient, index 3 the text and index 0 the id that
        // the log and export show.
        assertEquals(3, sent.size());
        assertEquals("46701000001 46701000002 46701000009", sent.get(0)[1] + " " + sent.get(1)[1] + " " + sent.get(2)[1]);
        assertEquals("Möte i morgon kl. 8", sent.get(2)[3]);

        String log = admin.get("/smsworkflow/admin/log");
        // The log page shows the message HTML-escaped (ö as &ouml;), followed by the sending user
        // and the account id.
        assertTrue(log.contains("<td>46701000002</td><td>OK</td><td>" + sent.get(1)[0] + "</td><td>M&ouml;te i morgon kl. 8</td><td>admin</td><td>" + accountId + "</td>"));
        assertTrue(log.contains("<td>123</td><td>Error: Invalid destination: 123</td>"));
        String csv = admin.get("/smsworkflow/admin/export");
        // The export uses semicolons and CRLF line ends, and its text keeps ö unescaped.
        assertTrue(csv.startsWith("Datum;Jobb;Mottagare;Status;Meddelande-id;Meddelande;Användare;Konto\r\n"));
        assertTrue(csv.contains(";0;46701000009;OK;" + sent.get(2)[0] + ";Möte i morgon kl. 8;admin;" + accountId + "\r\n"));
    }
}
