package com.velrerio.imcms.addon.smssystem.sms;

public interface Sms {

    /**
     * @return Destination mobile number
     */
    public String getDestination();

    /**
     * The message to send
     */
    public String getMessage();

    /**
     * The originator
     */
    public String getOriginatorAddress();
}
