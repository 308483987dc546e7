/*
 * Holds a name and a number given at construction as an SmsDestination, and hands each back
 * unchanged from its getter.
 */
package com.velrerio.imcms.addon.smssystem.sms;

public class SimpleSmsDestination implements SmsDestination {

    private String name;
    private String number;

    public SimpleSmsDestination(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
