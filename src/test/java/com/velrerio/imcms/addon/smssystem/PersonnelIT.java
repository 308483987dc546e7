/*
 * Tests personnel handling across the public application form, the admin's register and a person's
 * own profile page. Applying and approving send mail, checked by reading the mail log from its
 * length before the action. The register is filtered by search text, account, status, account
 * category and gender, and exported as semicolon-separated text. Persons are identified by the id
 * that the redirect after saving returns, which the tests also find in users.other_phone.
 */
package com.velrerio.imcms.addon.smssystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PersonnelIT {

    /**
     * Markup of the sign-in form, which a signed-in person gets instead of a profile that is not
     * theirs.
     */
    private static final String SIGN_IN_FORM = "name=\"login_name\"";

    @Test
    public void appliedPersonIsFoundApprovedAndExported() {
        Browser admin = Browser.admin();
        // An account with its own category and with sender and subject for the application and
        // approval mails.
        int accountId = admin.createAccount("Städtjänst AB", "PA", "newAccountCategory", "Kök",
                "applyMailFrom", "stad@example.com", "applyMailSubject", "Ansökan mottagen",
                "approveMailFrom", "stad@example.com", "approveMailSubject", "Du är godkänd");
        String categoryId = Browser.value("SELECT category_id FROM categories WHERE name = ?", accountId + "_Kök");

        // Mail is read from this offset on, so earlier tests' mail is left out.
        int mailsBefore = Browser.mails().length();
        // Applies without signing in, with the mobile written with a dash and spaces.
        String page = new Browser().post("/smsworkflow/profile/apply/submit", "form", "person", "firstname", "Anna",
                "lastname", "Alm", "mobile", "070-111 22 33", "email", "anna@example.com", "password", "hemligt",
                "password2", "hemligt", "accountId", accountId + "", "accountCategoryId", categoryId);
        assertTrue(page.contains("Tack! Din ans&ouml;kan &auml;r skickad."));
        String mail = Browser.mails().substring(mailsBefore);
        assertTrue(mail.startsWith("From: stad@example.com\nTo: anna@example.com\nBcc: stad@example.com\nSubject: Ansökan mottagen\n"));
        // The login name is the mobile with dash and spaces removed, and the mail gives the
        // password as it was typed.
        assertTrue(mail.contains("Användarnamn:  0701112233 \nLösenord:      hemligt"));

        assertTrue(admin.get("/smsworkflow/admin/personnel?search=alm").contains("Alm Anna"));
        assertTrue(admin.get("/smsworkflow/admin/personnel?accountId=" + accountId + "&status=NEW").contains("Alm Anna"));
        assertTrue(admin.get("/smsworkflow/admin/personnel?accountCategoryId=" + categoryId).contains("Alm Anna"));
        // The person's id is stored in users.other_phone and is found here through the normalised
        // login name.
        String personId = Browser.value("SELECT other_phone FROM users WHERE login_name = '0701112233'");

        // Six asterisks as password and repeat keep the stored password, as the login_password
        // check below shows.
        page = admin.post("/smsworkflow/admin/personnel/edit/" + personId + "/submit", "form", "person", "firstname", "Anna",
                "lastname", "Alm", "mobile", "0701112233", "email", "anna@example.com", "password", "******", "password2", "******",
                "visibleProfile", "true", "accountId", accountId + "", "accountStatus_" + accountId, "APPROVED");
        assertTrue(page.contains("<tr><th>Status</th><td>Godk&auml;nd & aktiv</td></tr>"));
        // Approval sends a second mail directly after the application mail.
        assertTrue(Browser.mails().substring(mailsBefore + mail.length()).startsWith("From: stad@example.com\nTo: anna@example.com\nBcc: stad@example.com\nSubject: Du är godkänd\n"));
        assertEquals("hemligt", Browser.value("SELECT login_password FROM users WHERE login_name = '0701112233'"));
        assertTrue(admin.get("/smsworkflow/admin/personnel?accountId=" + accountId + "&status=APPROVED_AND_ACTIVE").contains("Alm Anna"));
        assertFalse(admin.get("/smsworkflow/admin/personnel?accountId=" + accountId + "&status=NEW").contains("Alm Anna"));

        // Export uses the register's filters; each line ends with CRLF and fields are separated by
        // semicolons.
        String csv = admin.get("/smsworkflow/admin/personnel/export?search=alm");
        assertEquals("Efternamn;Förnamn;Mobil;Telefon;E-post;Adress;Postnummer;Ort;Yrke;Status\r\n"
                + "Alm;Anna;0701112233;;anna@example.com;;;;;Godkänd & aktiv\r\n", csv);
    }

    @Test
    public void personFormRefusesMissingAndWrongInput() {
        Browser admin = Browser.admin();
        // One mandatory account-specific question, whose answer field is named text followed by
        // 10000001 + accountId * 100.
        int accountId = admin.createAccount("Vård AB", "PB", "clientSpecificLabel1", "Har du körkort?", "clientSpecificMandatory1", "true");
        // Bo's number is later entered in international form, to see that duplicates are found
        // after normalisation.
        admin.createPerson("Bo", "Berg", "0702223344", accountId, "NEW", "text" + (10000001 + accountId * 100), "Ja");
        // Empty last name and mobile, unequal passwords and no answer to the mandatory question,
        // all reported together.
        String page = admin.post("/smsworkflow/admin/personnel/create/submit", "form", "person", "firstname", "Cilla",
                "lastname", "", "mobile", "", "password", "a", "password2", "b", "accountId", accountId + "");
        assertTrue(page.contains("Mobilnummer saknas."));
        assertTrue(page.contains("Efternamn saknas."));
        assertTrue(page.contains("L&ouml;senorden &auml;r inte lika."));
        assertTrue(page.contains("Svara p&aring; de obligatoriska fr&aring;gorna."));
        assertTrue(page.contains("name=\"firstname\" value=\"Cilla\""));
        // A five-digit mobile and no account chosen.
        page = admin.post("/smsworkflow/admin/personnel/create/submit", "form", "person", "firstname", "Cilla",
                "lastname", "Ceder", "mobile", "12345");
        assertTrue(page.contains("Mobilnumret ska vara 0 och 9 eller 10 siffror."));
        assertTrue(page.contains("V&auml;lj minst ett konto."));
        // The same number as Bo's, written with +46 and spaces, is recognised as taken.
        page = admin.post("/smsworkflow/admin/personnel/create/submit", "form", "person", "firstname", "Cilla",
                "lastname", "Ceder", "mobile", "+46 70 222 33 44", "accountId", accountId + "", "text" + (10000001 + accountId * 100), "Nej");
        assertTrue(page.contains("Mobilnumret finns redan."));
        // None of the refused forms stored Cilla.
        assertFalse(admin.get("/smsworkflow/admin/personnel?search=ceder").contains("Ceder Cilla"));
    }

    @Test
    public void registerFiltersOnStatusSetBySaveAndOnGender() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Bygg AB", "PC");
        // Status and gender are given to createPerson as extra fields.
        admin.createPerson("Dan", "Dahl", "0703334455", accountId, "DISAPPROVED", "gender", "M");
        admin.createPerson("Eva", "Ek", "0704445566", accountId, "APPROVED", "gender", "F");
        String register = "/smsworkflow/admin/personnel?accountId=" + accountId;
        assertTrue(admin.get(register + "&status=DISAPPROVED").contains("Dahl Dan"));
        assertFalse(admin.get(register + "&status=DISAPPROVED").contains("Ek Eva"));
        assertTrue(admin.get(register + "&gender=F").contains("Ek Eva"));
        assertFalse(admin.get(register + "&gender=F").contains("Dahl Dan"));
        // Without an account, the status filter still finds Dan.
        assertTrue(admin.get("/smsworkflow/admin/personnel?status=DISAPPROVED").contains("Dahl Dan"));
    }

    @Test
    public void adminDeletesPerson() {
        Browser admin = Browser.admin();
        int personId = admin.createPerson("Gun", "Gran", "0705556677", admin.createAccount("Taxi AB", "PD"), "NEW");
        // Deleting redirects to the register.
        admin.post("/smsworkflow/admin/personnel/edit/" + personId + "/delete");
        assertTrue(admin.uri.endsWith("/smsworkflow/admin/personnel"));
        assertFalse(admin.get("/smsworkflow/admin/personnel?search=gran").contains("Gran Gun"));
        // Deleting marks the user inactive instead of removing the row.
        assertEquals("0", Browser.value("SELECT active FROM users WHERE other_phone = ?", personId + ""));
    }

    @Test
    public void personEditsOwnProfileButNoOther() {
        Browser admin = Browser.admin();
        int accountId = admin.createAccount("Café AB", "PE");
        int personId = admin.createPerson("Hans", "Holm", "0706667788", accountId, "APPROVED", "password", "hemligt", "password2", "hemligt");
        int otherId = admin.createPerson("Ida", "Is", "0707778899", accountId, "NEW");
        // Signs in with the mobile as login name and the password set by the admin.
        Browser person = new Browser().signIn("0706667788", "hemligt");
        assertTrue(person.get("/smsworkflow/profile/" + personId).contains("<h2>Hans Holm</h2>"));
        // Asking for another person's profile gives the sign-in form instead.
        assertTrue(person.get("/smsworkflow/profile/" + otherId).contains(SIGN_IN_FORM));
        String page = person.post("/smsworkflow/profile/" + personId + "/submit", "form", "person", "firstname", "Hans",
                "lastname", "Holmberg", "mobile", "0706667788", "password", "******", "password2", "******", "accountId", accountId + "");
        assertTrue(page.contains("<h2>Hans Holmberg</h2>"));
        // The person's own save leaves the admin-set status, text number 7000000 + accountId of
        // the person's document, at APPROVED.
        assertEquals("APPROVED", Browser.value("SELECT text FROM imcms_text_doc_texts WHERE doc_id = ? AND no = ?", personId, 7000000 + accountId));
    }
}
