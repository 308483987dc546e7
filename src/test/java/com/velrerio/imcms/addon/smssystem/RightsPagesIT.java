/*
 * Takes one plain user through the admin rights pages for one account. The filter lists candidate
 * users. Posts to the submit path add or remove the user, where save_rights sets the administrator
 * role and save_messengers sets the messenger role. The user's own account list shows only the
 * granted account. The steps must run in this order, because each assertion reads what the earlier
 * posts left behind.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RightsPagesIT {

    private static final String SIGN_IN_FORM = "name=\"login_name\"";
    private static final String SUBMIT = "/smsworkflow/admin/rights/submit";

    @Test
    public void adminGivesAPlainUserOneAccountAndTakesItAway() {
        Browser admin = Browser.admin();
        String accountId = admin.createAccount("Hamn AB", "HM") + "";
        admin.createAccount("Lager AB", "LG");
        String redaktorId = Browser.value("SELECT user_id FROM users WHERE login_name = 'redaktor'");
        // The filter text "red" matches the user redaktor. The check that follows also requires
        // that no administrator is offered as a candidate.
        String filter = "/smsworkflow/admin/rights/filter?action=save_rights&account_id=" + accountId + "&filter=red";
        String candidates = admin.get(filter);
        assertTrue(candidates.contains("name=\"user_id_add\" value=\"" + redaktorId + "\"> Redakt&ouml;r Rut"));
        assertFalse(candidates.contains("(admin)"));

        admin.get("/smsworkflow/admin/rights?account_id=" + accountId);
        admin.post(SUBMIT, "action", "save_rights", "account_id", accountId, "add", "1", "user_id_add", redaktorId);
        String page = admin.post(SUBMIT, "action", "save_messengers", "account_id", accountId, "add", "1", "user_id_add", redaktorId);
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches. Two matches mean one remove box for each role.
        assertEquals(2, page.split("name=\"user_id_remove\" value=\"" + redaktorId + "\"", -1).length - 1);
        // Once the user holds the roles, the filter no longer offers them as a candidate to add.
        assertFalse(admin.get(filter).contains("user_id_add"));

        Browser redaktor = new Browser().signIn("redaktor", "redaktor");
        String list = redaktor.get("/smsworkflow/admin/accounts/list");
        assertTrue(list.contains("Hamn AB"));
        // Lager AB exists but was never granted, so it must not appear in redaktor's list.
        assertFalse(list.contains("Lager AB"));

        // A messenger who is no longer an administrator has no admin access
        admin.post(SUBMIT, "action", "save_rights", "account_id", accountId, "remove", "1", "user_id_remove", redaktorId);
        assertTrue(redaktor.get("/smsworkflow/admin/accounts/list").contains(SIGN_IN_FORM));
        page = admin.post(SUBMIT, "action", "save_messengers", "account_id", accountId, "remove", "1", "user_id_remove", redaktorId);
        // Once the messenger role is also removed, the account has no user left to remove in that
        // role.
        assertFalse(page.contains("user_id_remove"));
    }
}
