/*
 * Checks who may reach the smsworkflow admin pages and the rights write paths. A refused request
 * is recognised by the sign-in form in the response, not by a status code. Anonymous visitors and
 * signed-in users without admin rights are both sent to that form. A GET on a submit path is
 * refused even for the administrator. Rights posted through the profile paths must leave no row in
 * the account rights table.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RightsIT {

    /**
     * The login_name input appears only on the sign-in form, so finding it in a response means
     * access was refused.
     */
    private static final String SIGN_IN_FORM = "name=\"login_name\"";

    @Test
    public void adminPagesSendAnonymousAndPlainUsersToSignIn() {
        assertTrue(new Browser().get("/smsworkflow/admin/accounts/list").contains(SIGN_IN_FORM));
        // The user redaktor is signed in but has no admin rights, and it gets the same sign-in
        // form as an anonymous visitor.
        assertTrue(new Browser().signIn("redaktor", "redaktor").get("/smsworkflow/admin/accounts/list").contains(SIGN_IN_FORM));
        String page = Browser.admin().get("/smsworkflow/admin/accounts/list");
        assertFalse(page.contains(SIGN_IN_FORM));
        assertTrue(page.contains("<h2>Konton</h2>"));
    }

    @Test
    public void submitPathsTakeNoGet() {
        // The administrator session is used here, so the sign-in form can only mean that the GET
        // itself was refused on the submit path.
        assertTrue(Browser.admin().get("/smsworkflow/admin/accounts/create/submit").contains(SIGN_IN_FORM));
    }

    @Test
    public void profilePathsGiveNoAdminRights() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Profil AB", "PF");
        int personId = admin.createPerson("Olle", "Ohlin", "0704000001", accountId, "APPROVED", "password", "hemligt", "password2", "hemligt");
        String redaktorId = Browser.value("SELECT user_id FROM users WHERE login_name = 'redaktor'");
        String personUserId = Browser.value("SELECT user_id FROM users WHERE login_name = '0704000001'");

        Browser redaktor = new Browser().signIn("redaktor", "redaktor");
        // redaktor tries to grant itself rights on the new account through the profile rights
        // submit path, and it gets the sign-in form.
        assertTrue(redaktor.post("/smsworkflow/profile/rights/submit", "action", "save_rights", "account_id", accountId + "", "add", "1",
                "user_id_add", redaktorId).contains(SIGN_IN_FORM));
        Browser person = new Browser().signIn("0704000001", "hemligt");
        // The person opens their own profile with the rights parameters in the query string, and
        // the page shows only the profile form, which is proved by the prefilled first name.
        assertTrue(person.get("/smsworkflow/profile/" + personId + "?action=save_rights&account_id=" + accountId + "&add=1&user_id_add="
                + personUserId).contains("name=\"firstname\" value=\"Olle\""));
        // Browser.value returns text, so the count is compared as the string "0". It proves that
        // neither attempt stored a right for the account.
        assertEquals("0", Browser.value("SELECT COUNT(*) FROM _smsworkflow_account_rights WHERE account_id = ?", accountId));
    }
}
