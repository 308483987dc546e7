/*
 * Builds an SmsSender from gateway credentials and a default originator address.
 */
package com.velrerio.imcms.addon.smssystem.sms;

public interface SmsSenderFactory {

    public SmsSender createSmsSender(String username, String password, String originator_address);

}
