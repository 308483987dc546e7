package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RightsIT {

    private static final String SIGN_IN_FORM = "name=\"login_name\"";

    @Test
    public void adminPagesSendAnonymousAndPlainUsersToSignIn() {
        assertTrue(new Browser().get("/smsworkflow/admin/accounts/list").contains(SIGN_IN_FORM));
        assertTrue(new Browser().signIn("redaktor", "redaktor").get("/smsworkflow/admin/accounts/list").contains(SIGN_IN_FORM));
        String page = Browser.admin().get("/smsworkflow/admin/accounts/list");
        assertFalse(page.contains(SIGN_IN_FORM));
        assertTrue(page.contains("<h2>Konton</h2>"));
    }

    @Test
    public void submitPathsTakeNoGet() {
        assertTrue(Browser.admin().get("/smsworkflow/admin/accounts/create/submit").contains(SIGN_IN_FORM));
    }
}
