/*
 * Unchecked failure of an SMS send, wrapping either a cause or the gateway's message.
 */
package com.velrerio.imcms.addon.smssystem.sms;

public class SmsException extends RuntimeException {

    public SmsException(Exception e) {
        super(e);
    }

    public SmsException(String message) {
        super(message);
    }
}
