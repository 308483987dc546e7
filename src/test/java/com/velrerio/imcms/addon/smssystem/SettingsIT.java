/*
 * Loads the settings file from the web application and checks that the admin settings page shows
 * each property as a name cell followed by its trimmed, HTML-escaped value.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Test;

public class SettingsIT {

    @Test
    public void settingsPageListsTheSettingsFile() throws IOException {
        Properties file = new Properties();
        try (InputStream in = Files.newInputStream(Browser.WEBAPP.resolve("WEB-INF/conf/smsworkflow_system.properties"))) {
            file.load(in);
        }
        String page = Browser.admin().get("/smsworkflow/admin/settings");
        for (String name : file.stringPropertyNames()) {
            // The property name is the assertion message, so a failure names the setting that is
            // missing or differs.
            assertTrue(name, page.contains("<td>" + name + "</td><td>" + StringEscapeUtils.escapeHtml(file.getProperty(name).trim()) + "</td>"));
        }
    }
}
