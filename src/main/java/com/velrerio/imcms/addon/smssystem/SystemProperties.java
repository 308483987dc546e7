/*
 * Reads a properties file from the web application's WEB-INF/conf directory on first use and hands
 * out its entries through typed static getters and an enum of known keys. Each key is declared
 * once as a string constant, and each enum constant wraps one of them so callers ask for a value
 * by constant instead of by raw key text. Every getter goes through a synchronized lazy loader
 * that caches the loaded Properties object in a shared static field. Values are trimmed before
 * they are returned or parsed.
 */
package com.velrerio.imcms.addon.smssystem;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SystemProperties
{


    public static final String PROP_SMS_GATEWAY_SEND_SERVLET_URL = "sms.gateway.send.servlet.url";
    public static final String PROP_SMS_GATEWAY_SENDER_USERNAME = "sms.gateway.sender.username";
    public static final String PROP_SMS_GATEWAY_SENDER_PASSWORD = "sms.gateway.sender.password";
    public static final String PROP_SMS_GATEWAY_RECEIVE_SERVLET_URL = "sms.gateway.receive.servlet.url";


    public static final String PROP_MESS_MISSING_ORIGINATORADDRESS = "mess.missing.originatoraddress";
    public static final String PROP_MESS_MISSING_MESSAGE = "mess.missing.message";
    public static final String PROP_MESS_MESSAGE_TOO_SHORT = "mess.message.too.short";
    public static final String PROP_MESS_MISSING_YES_NO = "mess.missing.yes.no";
    public static final String PROP_MESS_COULD_NOT_FIND_JOB_FOR_CODE = "mess.could.not.find.job.for.code";
    public static final String PROP_MESS_COULD_NOT_FIND_EMPLOYEE_ASSIGNMENT_FOR_JOB = "mess.could.not.find.employee.assignment.for.job";
    public static final String PROP_MESS_COULD_NOT_INTERPRET_MESSAGE = "mess.could.not.interpret.message";


    public static final String PROP_ACCOUNT_CATEGORY_TYPE_NAME = "account.category.type.name";
    public static final String PROP_ACCOUNT_CATEGORY_NAME = "account.category.name";

    public static final String PROP_ACCOUNT_CATEGORIES_TYPE_NAME = "account.categories.type.name";


    public static final String PROP_JOB_CATEGORY_TYPE_NAME = "job.category.type.name";
    public static final String PROP_JOB_CATEGORY_NAME = "job.category.name";
    public static final String PROP_JOB_CODE_LENGTH = "job.code.length";


    public static final String PROP_PERSON_CATEGORY_TYPE_NAME = "person.category.type.name";
    public static final String PROP_PERSON_CATEGORY_NAME = "person.category.name";
    public static final String PROP_PERSON_NAME_PREFIX = "person.name.prefix";


    public static final String PROP_SYSTEM_TEMPLATE_NAME = "system.template.name";
    public static final String PROP_SYSTEM_SITE_TITLE = "system.site.title";
    public static final String PROP_SYSTEM_ALIAS_JOBLIST = "system.alias.joblist";
    public static final String PROP_SYSTEM_ALIAS_START = "system.alias.start";
    public static final String PROP_SYSTEM_ALIAS_LOGIN = "system.alias.login";
    public static final String PROP_SYSTEM_ALIAS_APPLY = "system.alias.apply";

    public static final String PROP_SYSTEM_ROLE_NAME_PERSON_ADMIN = "system.role.name.person.admin";
    public static final String PROP_SYSTEM_ROLE_NAME_PERSON = "system.role.name.person";
	public static final String PROP_SYSTEM_ROLE_NAME_PERSON_VISIBLE = "system.role.name.person.visible";
	public static final String PROP_SYSTEM_ROLE_NAME_PERSON_APPROVED_ACTIVE = "system.role.name.person.approved.active";

    public static final String CONFIG_FILE_NAME = "smsworkflow_system.properties";
    public static final String STARTPAGE_ALIAS = "smsworkflow";

    public static final int SMSWORKFLOW_TEXTFIELD_OFFSET = 10000;

    /**
     * Each constant carries its key string, and its getters hand that key to the matching static
     * method of the outer class, so the parsing rules and the shared cache are the same for enum
     * and raw-key lookups.
     */
    public static enum Prop
    {
        SMS_GATEWAY_SEND_SERVLET_URL(PROP_SMS_GATEWAY_SEND_SERVLET_URL),
		SMS_GATEWAY_SENDER_USERNAME(PROP_SMS_GATEWAY_SENDER_USERNAME),
		SMS_GATEWAY_SENDER_PASSWORD(PROP_SMS_GATEWAY_SENDER_PASSWORD),
		SMS_GATEWAY_RECEIVE_SERVLET_URL(PROP_SMS_GATEWAY_RECEIVE_SERVLET_URL),
		MESS_MISSING_ORIGINATORADDRESS(PROP_MESS_MISSING_ORIGINATORADDRESS),
		MESS_MISSING_MESSAGE(PROP_MESS_MISSING_MESSAGE),
        MESS_MESSAGE_TOO_SHORT(PROP_MESS_MESSAGE_TOO_SHORT),
        MESS_MISSING_YES_NO(PROP_MESS_MISSING_YES_NO),
        MESS_COULD_NOT_FIND_JOB_FOR_CODE(PROP_MESS_COULD_NOT_FIND_JOB_FOR_CODE),
        MESS_COULD_NOT_FIND_EMPLOYEE_ASSIGNMENT_FOR_JOB(PROP_MESS_COULD_NOT_FIND_EMPLOYEE_ASSIGNMENT_FOR_JOB),
        MESS_COULD_NOT_INTERPRET_MESSAGE(PROP_MESS_COULD_NOT_INTERPRET_MESSAGE),
		ACCOUNT_CATEGORY_TYPE_NAME(PROP_ACCOUNT_CATEGORY_TYPE_NAME),
		ACCOUNT_CATEGORY_NAME(PROP_ACCOUNT_CATEGORY_NAME),
        ACCOUNT_CATEGORIES_TYPE_NAME(PROP_ACCOUNT_CATEGORIES_TYPE_NAME),
        JOB_CATEGORY_TYPE_NAME(PROP_JOB_CATEGORY_TYPE_NAME),
		JOB_CATEGORY_NAME(PROP_JOB_CATEGORY_NAME),
		JOB_CODE_LENGTH(PROP_JOB_CODE_LENGTH),
        PERSON_CATEGORY_NAME(PROP_PERSON_CATEGORY_NAME),
		PERSON_CATEGORY_TYPE_NAME(PROP_PERSON_CATEGORY_TYPE_NAME),
        PERSON_NAME_PREFIX(PROP_PERSON_NAME_PREFIX),
        SYSTEM_TEMPLATE_NAME(PROP_SYSTEM_TEMPLATE_NAME),
		SYSTEM_SITE_TITLE(PROP_SYSTEM_SITE_TITLE),
		SYSTEM_ALIAS_JOBLIST(PROP_SYSTEM_ALIAS_JOBLIST),
		SYSTEM_ALIAS_START(PROP_SYSTEM_ALIAS_START),
		SYSTEM_ALIAS_LOGIN(PROP_SYSTEM_ALIAS_LOGIN),
		SYSTEM_ALIAS_APPLY(PROP_SYSTEM_ALIAS_APPLY),
        SYSTEM_ROLE_NAME_PERSON_ADMIN(PROP_SYSTEM_ROLE_NAME_PERSON_ADMIN),
		SYSTEM_ROLE_NAME_PERSON(PROP_SYSTEM_ROLE_NAME_PERSON),
		SYSTEM_ROLE_NAME_PERSON_VISIBLE(PROP_SYSTEM_ROLE_NAME_PERSON_VISIBLE),
		SYSTEM_ROLE_NAME_PERSON_APPROVED_ACTIVE(PROP_SYSTEM_ROLE_NAME_PERSON_APPROVED_ACTIVE);

        private String propName;

        private Prop( String prop )
        {
            this.propName = prop;
        }

        public String getPropertyName()
        {
            return this.propName;
        }

		/**
		 * This is the only getter that catches errors. A missing key makes the outer getProperty
		 * throw a NullPointerException, which this turns into an empty string; the numeric and
		 * boolean getters below let that exception reach the caller.
		 */
		public String getString() {
			try {
				return SystemProperties.getProperty(propName);
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * A missing key throws NullPointerException, and text that is not a whole number, such as
		 * "12.5", throws NumberFormatException.
		 */
		public int getInt() {
			return SystemProperties.getPropertyInt(propName);
		}

		public long getLong() {
			return SystemProperties.getPropertyLong(propName);
		}

		public double getDouble() {
			return SystemProperties.getPropertyDouble(propName);
		}

		public boolean getBoolean() {
			return SystemProperties.getPropertyBoolean(propName);
		}
    }

    /**
     * Null means not yet loaded. Once getProperties sets it, the field is never reset, so edits to
     * the file are not seen until the class is reloaded.
     */
    static Properties _properties = null;

    public static String getProperty(String propName) {
    	// Properties.getProperty returns null for an absent key, so trim then throws
    	// NullPointerException.
    	return getProperties().getProperty(propName).trim();
    }

    public static int getPropertyInt(String propName) {
    	// The text is parsed as a long and then narrowed, so values outside the int range wrap
    	// instead of failing: "4294967297" (2^32 + 1) gives 1.
    	return new Long(getProperties().getProperty(propName).trim()).intValue();
    }

    public static long getPropertyLong(String propName) {
    	return new Long(getProperties().getProperty(propName).trim());
    }

    public static double getPropertyDouble(String propName) {
    	// Any text Double accepts is allowed, so "1e3" gives 1000.0.
    	return new Double(getProperties().getProperty(propName).trim());
    }

    public static boolean getPropertyBoolean(String propName) {
    	// Boolean(String) is true only for "true" in any letter case; every other value, including
    	// "yes" or "1", gives false rather than an error.
    	return new Boolean(getProperties().getProperty(propName).trim());
    }

    /**
     * Synchronized so that threads making the first call at the same time load the file only once
     * and never see a half-filled cache.
     */
    private static synchronized Properties getProperties() {
        if ( _properties == null ) {
            try {
                // The field is assigned before loading. If the file is missing or unreadable, the
                // exception is only printed, and the empty or partly filled object stays cached.
                // Later calls do not retry, and each lookup then acts as if its key were absent.
                _properties = new Properties();
                File file = new File(Imcms.getPath() + "/WEB-INF/conf", CONFIG_FILE_NAME);
                InputStream stream = new FileInputStream(file);
                try {
                    _properties.load(stream);
                } finally {
                    // Closing in finally releases the file handle even when load throws partway
                    // through.
                    stream.close();
                }
            } catch ( Exception ex ) {
                System.err.println(ex);
            }
        }

        return _properties;
    }
}
