/*
 * Builds ImSmsSender instances. The two-argument variant leaves the originator empty, so no
 * originator parameters are sent.
 */
package com.velrerio.imcms.addon.smssystem.sms;

public class ImSmsSenderFactory implements SmsSenderFactory {

    public SmsSender createSmsSender(String username, String password) {
        return new ImSmsSender(username, password);
    }

    public SmsSender createSmsSender(String username, String password,String originator) {
        return new ImSmsSender(username, password, originator);
    }

}
