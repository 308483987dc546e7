/* Stand-in for the CMS host API's mail: no mail server is reached; each mail is appended to
 * WEB-INF/logs/mail.txt under the webapp, where it can be read. */
package com.velrerio.imcms.api;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MailService {

    public static final String MAIL_FILE = "WEB-INF/logs/mail.txt";

    public synchronized void sendMail(Mail mail) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(Imcms.getPath(), MAIL_FILE), true), StandardCharsets.UTF_8)) {
            writer.write("From: " + mail.fromAddress + "\n"
                    + "To: " + String.join(", ", Arrays.asList(mail.toAddresses)) + "\n"
                    + "Bcc: " + String.join(", ", Arrays.asList(mail.bccAddresses)) + "\n"
                    + "Subject: " + mail.subject + "\n\n"
                    + mail.body + "\n.\n");
        }
    }
}
