package com.velrerio.imcms.addon.smssystem.sms;

public interface SmsSender {

    /**
     * @param sms The {@link Sms} to send.
     * @throws SmsException if sms sending fails.
     */
    public String[] sendSms(Sms sms);

}
