/*
 * Plain holder for an Sms. Fields are set once in the constructor and never changed. Values are
 * stored as given; ImSmsSender later rewrites leading zeros and treats an empty originator as
 * unset.
 */
package com.velrerio.imcms.addon.smssystem.sms;

public class SimpleSms implements Sms {

    private String destination;
    private String message;
    private String originatorAddress;

    public SimpleSms(String destination, String message, String originatorAddress) {
        this.destination = destination;
        this.message = message;
        this.originatorAddress = originatorAddress;
    }

    public String getDestination() {
        return destination;
    }

    public String getMessage() {
        return message;
    }

    public String getOriginatorAddress() {
        return originatorAddress;
    }
}
