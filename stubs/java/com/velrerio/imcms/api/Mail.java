/* Stand-in for the CMS host API: one e-mail. */
package com.velrerio.imcms.api;

public class Mail {

    final String fromAddress;
    final String[] toAddresses;
    final String subject;
    final String body;
    String[] bccAddresses = new String[0];

    public Mail(String fromAddress, String[] toAddresses, String subject, String body) {
        this.fromAddress = fromAddress;
        this.toAddresses = toAddresses;
        this.subject = subject;
        this.body = body;
    }

    public void setBccAddresses(String[] bccAddresses) {
        this.bccAddresses = bccAddresses;
    }
}
