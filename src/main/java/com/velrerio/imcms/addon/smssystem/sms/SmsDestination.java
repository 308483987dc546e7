/*
 * A recipient display name paired with a mobile number string.
 */
package com.velrerio.imcms.addon.smssystem.sms;

public interface SmsDestination {

    public String getName();

    public String getNumber();

}
