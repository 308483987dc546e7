/*
 * Sends one SMS through an HTTP gateway and reads the gateway's XML reply. sendSms builds a GET
 * URL from URL-encoded destination, message, credentials and optional originator fields, then
 * pulls the response code, response message and message id out of the reply. getInstance takes
 * credentials from text fields of the client's text document, or from system properties when no
 * such document is found, and passes them to a factory. Along the way, writeLog appends the URL
 * (with the password masked) and the parsed result to a timestamped file. A response code other
 * than "0", or an I/O failure, becomes an SmsException.
 */
package com.velrerio.imcms.addon.smssystem.sms;

import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.TextDocument;

import velrerio.server.Imcms;
import velrerio.util.ShouldNotBeThrownException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Credentials are fixed at construction, and an empty originator address means sendSms adds
 * neither originatortype nor originator to the URL.
 */
public class ImSmsSender implements SmsSender {

    private final static Logger LOG = Logger.getLogger(ImSmsSender.class);

    private final String username;
    private final String password;
    private final String originatorAddress;

    /**
     * Sets the originator to the empty string, so senders built this way never send originator
     * parameters.
     */
    public ImSmsSender(String username, String password) {
        this.username = username;
        this.password = password;
        this.originatorAddress = "";
    }

    public ImSmsSender(String username, String password, String originatorAddress) {
        this.username = username;
        this.password = password;
        this.originatorAddress = originatorAddress;
    }

    /**
     * With a client document, text fields 10102, 10103 and 10105 supply the username, password and
     * originator, read in their HTML-formatted form. Without one, the system-property credentials
     * are used with an empty originator.
     */
    public static SmsSender getInstance(SmsSenderFactory smsSenderFactory, String client, HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();

        TextDocument clientDoc = documentService.getTextDocument(client);
        if ( clientDoc != null ) {
            String username = clientDoc.getTextField(10102).getHtmlFormattedText();
            String password = clientDoc.getTextField(10103).getHtmlFormattedText();
            String originatorAddress = clientDoc.getTextField(10105).getHtmlFormattedText();
            return smsSenderFactory.createSmsSender(username, password,originatorAddress);
        } else {
            String username = SystemProperties.Prop.SMS_GATEWAY_SENDER_USERNAME.getString();
            String password = SystemProperties.Prop.SMS_GATEWAY_SENDER_PASSWORD.getString();
            return smsSenderFactory.createSmsSender(username, password,"");
        }
    }

    /**
     * Appends one line, prefixed with a "yyyy-MM-dd HH:mm:ss" timestamp, to smssenderlog.txt under
     * the webapp's WEB-INF/logs. Any failure to create, open, write or close is swallowed, so
     * logging never interrupts a send.
     */
    public void writeLog(String line) {

        File webappPath;
        String PATH_LOGS = "/WEB-INF/logs";
        File log_file;
        FileOutputStream fos;
        String logDate;
        File dir;

        webappPath = Imcms.getPath();
        dir = new File(webappPath, PATH_LOGS).getAbsoluteFile();
        log_file = new File(dir, "smssenderlog.txt").getAbsoluteFile();

        // If the file cannot be created, for example because the logs directory is absent, the
        // method returns without writing.
        if (!log_file.exists()) {
            try {
                log_file.createNewFile();
            }
            catch (Exception e) {
                return; // dosnt help to add a logg here
            }
        }

        try {
            // The true flag opens the file in append mode, so earlier entries are kept.
            fos = new FileOutputStream(log_file, true);
        }
        catch (FileNotFoundException e) {
            return;
        }

        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logDate = dfD.format(new Date());
        // An empty line is written as a bare newline with no timestamp. Text is encoded with the
        // platform default charset.
        if (!line.equals("")) {
            line = logDate + " " + line + "\n";
        }
        else {
            line = "\n";
        }
        try {
            fos.write(line.getBytes());
        }
        catch (Exception e) {
            // the stream is closed below all the same
        }
        try {
            fos.close();
        }
        catch (Exception e) {
            // dosnt help to add a logg here
        }
    }

    /**
     * Returns {"messageId: …", "responseMessage: …", "responseCode: …"}, but only when the
     * gateway's response code is "0". Otherwise it throws SmsException.
     */
    public String[] sendSms(Sms sms) throws SmsException {

        String[] returnValues = null;

        try {
            String fixedDestination = sms.getDestination();
            // Rewrites international or national prefixes: "0046701234567" loses "00" and becomes
            // "46701234567". "0701234567" has its single "0" replaced, giving "46701234567".
            // Numbers not starting with 0, such as "+4670…", are sent unchanged.
            if(fixedDestination.startsWith("0")){
                fixedDestination = fixedDestination.replaceFirst("^00", "").replaceFirst("^0", "46");
            }
            // The encoded password is kept in its own variable so that exactly this text can be
            // found and masked in urlForLog.
            String encodedPassword = URLEncoder.encode(password, "UTF-8");
            String url = SystemProperties.Prop.SMS_GATEWAY_SEND_SERVLET_URL.getString()
                    + "?destination=" + URLEncoder.encode(fixedDestination, "UTF-8")
                    + "&message=" + URLEncoder.encode(sms.getMessage(), "UTF-8")
                    + "&username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + encodedPassword;
            // "[^a-z]+" means no lowercase ASCII letters. "12345" (exactly 5 characters) gets type
            // 0. "46701234567" (longer than 5) gets type 2. "Info" (has lowercase letters) or
            // "1234" (shorter than 5) gets type 1.
            if(!originatorAddress.equals("")) {
                if (originatorAddress.matches("[^a-z]+") && originatorAddress.length() == 5)
                    url += "&originatortype=0";
                else if(originatorAddress.matches("[^a-z]+") && originatorAddress.length() > 5)
                    url += "&originatortype=2";
                else
                    url += "&originatortype=1";

                // A non-empty originator on the Sms overrides the sender's default. The
                // originatortype above is still derived from the default, and the override only
                // applies when a default exists.
                if(sms.getOriginatorAddress().equals(""))
                    url += "&originator=" + URLEncoder.encode(originatorAddress, "UTF-8");
                else
                    url += "&originator=" + URLEncoder.encode(sms.getOriginatorAddress(), "UTF-8");
            }
            // the password is masked in everything that gets logged
            String urlForLog = url.replace("&password=" + encodedPassword, "&password=****");
            HttpClient httpClient = new HttpClient();
            GetMethod getMethod = new GetMethod(url);
            try {
                LOG.debug("Sending to " + urlForLog);

                writeLog("URL: " + urlForLog);

                // The HTTP status code is not inspected; success is decided only by the
                // responsecode element in the body.
                httpClient.executeMethod(getMethod);
                // kept, so that a body that cannot be parsed can still be logged
                getMethod.getResponseBody();

                // Each value stays "" if its element is missing. An empty response code is not
                // "0", so it ends in SmsException.
                String responseCode = "";
                String responseMessage = "";
                String messageId = "";
                Node node;

                try {
                    //** get the response code **//
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // External entities, XInclude and entity-reference expansion are all disabled,
                    // so the parser only processes the response body itself.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setXIncludeAware(false);
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder db = factory.newDocumentBuilder();
                    Document doc = db.parse(getMethod.getResponseBodyAsStream());
                    NodeList nodeList = doc.getElementsByTagName("responsecode");

                    // If several elements match, the last one wins. An empty element has no first
                    // child, and the resulting NullPointerException is caught below, keeping the
                    // values read so far.
                    for (int index = 0; index < nodeList.getLength(); index++) {
                        node = nodeList.item(index);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            responseCode = element.getFirstChild().getNodeValue().trim();
                        }
                    }

                    //** get the response message **//
                    nodeList = doc.getElementsByTagName("responsemessage");

                    for (int index = 0; index < nodeList.getLength(); index++) {
                        node = nodeList.item(index);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            responseMessage = element.getFirstChild().getNodeValue().trim();
                        }
                    }

                    //** get the messageId **//
                    nodeList = doc.getElementsByTagName("messageid");

                    for (int index = 0; index < nodeList.getLength(); index++) {
                        node = nodeList.item(index);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            messageId = element.getFirstChild().getNodeValue().trim();
                        }
                    }

                    try {
                        writeLog("value: " + doc.toString());
                    }
                    catch (Exception e) {
                        writeLog("Error checking response: " + e.toString());
                    }

                }
                catch (Exception e) {
                    // Parse errors are logged together with the raw body but not rethrown. The
                    // outcome then rests on whatever responseCode was read, usually "", which
                    // fails.
                    writeLog("Error: " + e.toString() + " Body: " + getMethod.getResponseBodyAsString());
                }

                returnValues = new String[]{"messageId: " + messageId,
                        "responseMessage: " + responseMessage,
                        "responseCode: " + responseCode};

                writeLog("responseCode: " + responseCode + " responseMessage: " + responseMessage);

                // "0" is the only code treated as success.
                boolean ok = responseCode.equals("0");

                if (!ok) {
                    writeLog("Failed to send to " + urlForLog + " response message is " + responseMessage);
                    LOG.error("Failed to send to " + urlForLog + " response message is " + responseMessage);
                    // SmsException is unchecked, so the IOException handler below does not catch
                    // it, but finally still releases the connection.
                    throw new SmsException(responseMessage);
                }

            } catch (IOException e) {
                writeLog("Error occured while sending sms to " + urlForLog + ": " + e.toString());
                LOG.error("Failed to send to " + urlForLog, e);
                throw new SmsException(e);
            } finally {
                // Runs on success, on the failure throw and on I/O errors alike.
                getMethod.releaseConnection();
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this only wraps a checked
            // exception that cannot occur.
            throw new ShouldNotBeThrownException(e);
        }

        return returnValues;
    }

}
