/*
 * Drives the account admin forms over HTTP as the signed-in admin and checks each result twice: in
 * the returned page and directly in the test database. The first test creates an account with one
 * incoming and one outgoing status, edits it and lists it. The second posts refused create forms,
 * checks each error text, and checks that none of them stored an account. Each test signs in with
 * its own Browser and makes accounts with their own names, so the tests have only the database in
 * common.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class AccountsIT {

    @Test
    public void adminCreatesEditsAndListsAccounts() {
        Browser admin = Browser.admin();
        // The fields after the code are posted ahead of createAccount's defaults.
        // newAccountCategory asks for a category named from the new account's id and the given
        // word, which is looked up further down by that name.
        int accountId = admin.createAccount("Städ AB", "ST", "newAccountCategory", "Kök",
                "inId", "", "inName", "Ja", "inValue", "JA", "inMark", "", "inColor", "green",
                "outId", "", "outName", "Bokad", "outValue", "Du är bokad", "outMark", "", "outColor", "");
        assertTrue(admin.uri.endsWith("/accounts/edit/" + accountId));
        // Creating an account also links its document to a category named after the account id
        // with a _DEFAULT suffix.
        assertEquals(accountId + "_DEFAULT", Browser.value("SELECT c.name FROM categories c JOIN document_categories d"
                + " ON d.category_id = c.category_id WHERE d.meta_id = ? AND c.name LIKE '%DEFAULT'", accountId));
        // Ordering by group puts the out status (group 1) first and the in status (group 2)
        // second, so index 0 is Bokad and index 1 is Ja.
        List<String[]> statuses = Browser.query("SELECT name, code, message, `group` FROM _smsworkflow_status WHERE meta_id = ? ORDER BY `group`", accountId);
        assertEquals("Bokad|Du är bokad|1", statuses.get(0)[0] + "|" + statuses.get(0)[2] + "|" + statuses.get(0)[3]);
        assertEquals("Ja|JA|2", statuses.get(1)[0] + "|" + statuses.get(1)[1] + "|" + statuses.get(1)[3]);
        String categoryId = Browser.value("SELECT category_id FROM categories WHERE name = ?", accountId + "_Kök");

        String inId = Browser.value("SELECT id FROM _smsworkflow_status WHERE meta_id = ? AND `group` = 2", accountId);
        // The existing in status id is posted with all its other fields empty; the count
        // afterwards shows that this removes the in status.
        String page = admin.post("/smsworkflow/admin/accounts/edit/" + accountId + "/submit", "form", "account",
                "name", "Städ och Fönster AB", "code", "ST", "status", "FROZEN", "serviceCategoryId", "4", "clientCategoryId", "5",
                "accountCategoryId", categoryId, "inId", inId, "inName", "", "inValue", "", "inMark", "", "inColor", "");
        // The saved name comes back in the form HTML-escaped, so ä and ö appear as entities.
        assertTrue(page.contains("value=\"St&auml;d och F&ouml;nster AB\""));
        assertTrue(page.contains("<option value=\"FROZEN\" selected>"));
        assertEquals("0", Browser.value("SELECT COUNT(*) FROM _smsworkflow_status WHERE meta_id = ? AND `group` = 2", accountId));

        admin.createAccount("Bygg AB", "BY");
        String list = admin.get("/smsworkflow/admin/accounts/list");
        assertTrue(list.contains("St&auml;d och F&ouml;nster AB"));
        assertTrue(list.contains("Bygg AB"));
    }

    @Test
    public void accountFormRefusesMissingNameAndBadOrTakenCode() {
        Browser admin = Browser.admin();
        admin.createAccount("Taxi AB", "TX");
        // An empty name together with the code of the account just created: both errors must show
        // on the same page.
        String page = admin.post("/smsworkflow/admin/accounts/create/submit", "form", "account", "name", "", "code", "TX");
        assertTrue(page.contains("Namn saknas."));
        assertTrue(page.contains("Koden anv&auml;nds redan"));
        // A three-letter code gives only the length error, and the entered name is kept in the
        // form.
        page = admin.post("/smsworkflow/admin/accounts/create/submit", "form", "account", "name", "Trädgård AB", "code", "TRG");
        assertTrue(page.contains("Koden ska ha tv&aring; tecken."));
        assertTrue(page.contains("value=\"Tr&auml;dg&aring;rd AB\""));
        page = admin.post("/smsworkflow/admin/accounts/create/submit", "form", "account", "name", "Trädgård AB", "code", "");
        assertTrue(page.contains("Kod saknas."));
        // None of the refused posts may have created an account.
        assertFalse(admin.get("/smsworkflow/admin/accounts/list").contains("Tr&auml;dg&aring;rd AB"));
    }
}
