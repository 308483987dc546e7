/*
 * Holds one member's profile, stored in two places: a CMS user account and a text document whose
 * numbered text fields, image slot, menu and categories hold the details. Person.save writes a
 * filled-in Person back to both places and records the document id in the user's other-phone
 * field. fromUser follows that link to rebuild a Person; fromDocument rebuilds it from the
 * document's publisher. Overall and per-account statuses are derived from each account's
 * AccountStatus when saving. Validation errors travel between request handlers as a per-view list
 * kept in a request attribute.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.imcms.addon.smssystem.PageView;
import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountCategoriesFilterPredicate;
import com.velrerio.imcms.addon.smssystem.account.AccountCategory;
import com.velrerio.imcms.addon.smssystem.account.AccountCategoryNotDefaultFilterPredicate;
import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.addon.smssystem.account.ClientSpecificText;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.CategoryType;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.Image;
import com.velrerio.imcms.api.Role;
import com.velrerio.imcms.api.TemplateService;
import com.velrerio.imcms.api.TextDocument;
import com.velrerio.imcms.api.User;
import com.velrerio.imcms.api.UserAlreadyExistsException;
import com.velrerio.imcms.api.UserService;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Serializable, but the user and textDoc fields are CMS API objects whose serializability is not
 * shown here.
 */
public class Person implements Serializable {
	
    private static final Logger LOG = Logger.getLogger(Person.class);
	
    /**
     * Text field numbers on the person document; save and both factories must use the same number
     * for each value, or a value written under one field is read back from another.
     */
    public static final int TXT_FIRSTNAME = 10001;
    public static final int TXT_LASTNAME = 10002;
    public static final int TXT_FIRSTNAMELASTNAME = 10003;
    public static final int TXT_LASTNAMEFIRSTNAME = 10004;
    public static final int TXT_ADDRESS1 = 10010;
    public static final int TXT_ZIP = 10012;
    public static final int TXT_CITY = 10013;
    public static final int TXT_BIRTHDATE = 10014;
    public static final int TXT_TEL1 = 10015;
    public static final int TXT_MOBILE = 10017;
    public static final int TXT_EMAIL = 10018;
    public static final int TXT_GENDER = 10019;
    public static final int TXT_STATUS = 10020;
    public static final int TXT_OTHER = 10021;
    public static final int TXT_PROFESSION = 10031;
    public static final int TXT_OFFSET_CONFIRMER = 10000000;
    public static final int TXT_OFFSET_CLIENT_SPEC_QUESTION = 20000000;
    public static final int TXT_OFFSET_COMMENT = 30000000;
    /**
     * The same number as MENU_ACCOUNTS is harmless, because images and menus are looked up
     * separately through getImage/setImage and getMenu.
     */
    public static final int IMG_IMAGE = 10011;
    public static final int MENU_ACCOUNTS = 10011;
    /**
     * Added to an account document's id to get the person-document field holding this person's
     * status for that account; account doc 1234 maps to field 7001234.
     */
    public static final int TXT_ACCOUNT_STATUS_OFFSET = 7000000;
    public static final String TEMPLATE_NAME = SystemUtils.TEMPLATE_NAME;
    public static String DUMMY_PASSWORD = "******";
    public static final String PERSON_PARAM_ERROR = "PERSON_ERROR";

    /**
     * Role names come from SystemProperties and are read once, when the class loads.
     */
    public static final String ROLE_NAME_PERSON = SystemProperties.Prop.SYSTEM_ROLE_NAME_PERSON.getString();
    public static final String ROLE_NAME_PERSON_VISIBLE = SystemProperties.Prop.SYSTEM_ROLE_NAME_PERSON_VISIBLE.getString();
    public static final String ROLE_NAME_PERSON_APPROVED_ACTIVE = SystemProperties.Prop.SYSTEM_ROLE_NAME_PERSON_APPROVED_ACTIVE.getString();

    public enum Error {
        MOBILE_MANDATORY, MOBILE_EXISTS,
        FIRSTNAME_MANDATORY,
        LASTNAME_MANDATORY,
        BIRTHDATE_MANDATORY,
        EMAIL_MANDATORY,
        TELEPHONE_MANDATORY,
        ADDRESS_MANDATORY, ZIPCODE_MANDATORY, CITY_MANDATORY,
        ROLE_MANDATORY,
        PICTURE_MANDATORY,
        GENDER_MANDATORY,
        PASSWORD_NOT_THE_SAME,
        ACCOUNT_MANDATORY,
        TERMS_MANDATORY,
        COULD_NOT_BE_CREATED, COULD_NOT_BE_SAVED,
        MOBILE_WRONG_FORMAT,
        OTHER_MANDATORY,
        QUESTION_MANDATORY
    }

    public enum Gender {
        F, M
    }

    /**
     * Each constant carries display strings containing HTML entities. save writes the enum name
     * (toString) into TXT_STATUS, and the factories read it back with valueOf, so renaming a
     * constant breaks profiles already stored.
     */
    public enum Status {
        NONE("", ""),
        APPROVED_AND_ACTIVE("Godk&auml;nd & aktiv", "Godk&auml;nda & aktiva"),
        APPROVED_AND_INACTIVE("Godk&auml;nd & inaktiv", "Godk&auml;nda & inaktiva"),
        NEW("Ny", "Nya"),
        DISAPPROVED("Ej godk&auml;nd", "Ej godk&auml;nda");
        private final String label, searchLabel;
        Status(String label, String searchLabel) {
            this.label = label;
            this.searchLabel = searchLabel;
        }
        public String getLabel() {
            return label;
        }
        public String getSearchLabel() {
            return searchLabel;
        }
    }

    /**
     * As with Status, the constant name, not the label, is stored in the per-account status fields
     * and parsed back with valueOf.
     */
    public enum AccountStatus {
        NEW("Ny"),
        APPROVED("Godk&auml;nd"),
        DISAPPROVED("Ej&nbsp;godk&auml;nd");
        private final String label;
        AccountStatus(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }

    
    /**
     * Two Persons are equal when their users have the same id, whatever their documents or loaded
     * fields. A null user on either side throws NullPointerException.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Person)) {
            return false;
        }
        final Person person = (Person) obj;
        return getUser().getId() == person.getUser().getId();
    }

    /**
     * Backing CMS objects; getId reads the document, so it throws if textDoc was never set, as
     * with the no-argument constructor.
     */
    User user;
    TextDocument textDoc;

    String firstname = "";
    String lastname = "";
    String firstnameLastname = "";
    String lastnameFirstname = "";
    String birthdate = "";
    String gender = "";
    String address1 = "";
    String zip = "";
    String city = "";
    String tel1 = "";
    String mobile = "";
    String email = "";
    String profession = "";
    String other = "";
    /**
     * Null means "leave the stored password alone": save calls setPassword only when this is
     * non-null.
     */
    String password = null;
    /**
     * Drives the visible role in save; defaults to visible for a Person built with the no-argument
     * constructor.
     */
    boolean visibleProfile = true;
    Image image;
    List<Account> personAccounts;
    List<AccountCategory> personAccountCategories;
    List<ClientSpecificTextfield> clientSpecificTextfields;
    String client = "";
    /**
     * NONE until a factory reads TXT_STATUS or save derives a status from the accounts.
     */
    Status status = Status.NONE;

    /**
     * Relative to the web application root returned by Imcms.getPath, as used in writeLog.
     */
    static final String PATH_LOGS = "/WEB-INF/logs";

    public Person() {
    }

    /**
     * Neither argument is checked. equals and getId later dereference them.
     */
    public Person(User user, TextDocument textDoc) {
        this.user = user;
        this.textDoc = textDoc;
    }

    public User getUser() {
        return this.user;
    }

    public TextDocument getTextDoc() {
        return this.textDoc;
    }

    public int getId () {
        return this.textDoc.getId();
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Treats the person as new when the overall status says so, or when every account is still
     * NEW; with no accounts at all isNewForAllAccounts returns true, so this returns true too.
     */
    public boolean isNew() {
        return null == this.status || Status.NEW.equals(this.status) || Status.NONE.equals(this.status) || isNewForAllAccounts();
    }

    public boolean isNewForAllAccounts() {
        List<Account> personAccountList = this.getPersonAccounts();
        // A null or empty account list counts as new.
        if (null == personAccountList || personAccountList.isEmpty()) {
            // Don`t touch status, can still be new if not submitted
            return true;
        }
        for (Account account : personAccountList) {
            if (!AccountStatus.NEW.equals(account.getPersonAccountStatus())) {
                return false;
            }
        }
        return true;
    }

    public boolean isApproved() {
        return isApprovedForAnyAccount();
    }

    /**
     * Finds this person's copy of the given account through AccountUtils. If the lookup yields
     * null, the next line throws NullPointerException.
     */
    public boolean isApprovedForAccount(Account account) {
        List<Account> personAccounts = getPersonAccounts();
        Account personAccount = AccountUtils.getPersonAccountFromList(account, personAccounts);
        return AccountStatus.APPROVED.equals(personAccount.getPersonAccountStatus());
    }

    /**
     * True as soon as one account is APPROVED; for [NEW, APPROVED] it returns true on the second
     * element. Null or empty lists give false.
     */
    public boolean isApprovedForAnyAccount() {
        List<Account> personAccountList = this.getPersonAccounts();
        if (null == personAccountList || personAccountList.isEmpty()) {
            return false;
        }
        for (Account account : personAccountList) {
            if (AccountStatus.APPROVED.equals(account.getPersonAccountStatus())) {
                return true;
            }
        }
        return false;
    }

    public boolean isDisapproved() {
        return Status.DISAPPROVED.equals(this.status);
    }

    /**
     * Vacuously true for a null or empty list. Because save checks this after the approved
     * branches, a person with no accounts is saved as DISAPPROVED.
     */
    public boolean isDisapprovedForAllAccounts() {
        List<Account> personAccountList = this.getPersonAccounts();
        if (null == personAccountList || personAccountList.isEmpty()) {
            return true;
        }
        for (Account account : personAccountList) {
            if (!AccountStatus.DISAPPROVED.equals(account.getPersonAccountStatus())) {
                return false;
            }
        }
        return true;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * Built from the current names on each call, not from the firstnameLastname field.
     */
    public String getFirstnameLastname() {
        return this.firstname + " " + this.lastname;
    }

    public String getLastnameFirstname() {
        return this.lastname + " " + this.firstname;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
	
    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address) {
        this.address1 = address;
    }
	
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
	
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }	

    public String getTel1() {
        return tel1;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    /**
     * Always the digits-only form, so every stored mobile and login name is normalized.
     */
    public String getMobile() {
        return getMobileStripped();
    }
    
    /**
     * Drops every non-digit character, e.g. "070-123 45" becomes "07012345". A null mobile set
     * through setMobile makes this throw NullPointerException.
     */
    public String getMobileStripped(){
        return mobile.replaceAll("[^\\d]", "").trim();
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String passwd) {
        this.password = passwd;
    }

    public boolean hasVisibleProfile() {
        return visibleProfile;
    }

    public void setVisibleProfile(boolean visibleProfile) {
        this.visibleProfile = visibleProfile;
    }

    public List<Account> getPersonAccounts() {
        return this.personAccounts;
    }

    public void setPersonAccounts(List<Account> accounts) {
        this.personAccounts = accounts;
    }

    /**
     * With true, the stored list itself is returned, so callers share and can change it. With
     * false, a copy is made and CollectionUtils.filter removes each element that
     * AccountCategoryNotDefaultFilterPredicate rejects.
     */
    public List<AccountCategory> getPersonAccountCategories(boolean showDefaultCategory) {
        if (showDefaultCategory) {
            return this.personAccountCategories;
        }
        List<AccountCategory> accountCategoriesFiltered = new ArrayList<AccountCategory>();
        accountCategoriesFiltered.addAll(this.personAccountCategories);
        CollectionUtils.filter(accountCategoriesFiltered, new AccountCategoryNotDefaultFilterPredicate());
        return accountCategoriesFiltered;
    }

    public void setPersonAccountCategories(List<AccountCategory> accountCategories) {
        this.personAccountCategories = accountCategories;
    }

    public List<ClientSpecificTextfield> getClientSpecificTextfields() {
        return this.clientSpecificTextfields;
    }

    public void setClientSpecificTextfields(List<ClientSpecificTextfield> clientSpecificTextfields) {
        this.clientSpecificTextfields = clientSpecificTextfields;
    }

    /**
     * Each role lookup builds the CMS facade from the request and fetches the role by its
     * configured name.
     */
    public static Role getRolePerson(HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();
        return userService.getRole(ROLE_NAME_PERSON);
    }

    public static Role getRolePersonVisible(HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();
        return userService.getRole(ROLE_NAME_PERSON_VISIBLE);
    }

    public static Role getRolePersonApprovedAndVisible(HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();
        return userService.getRole(ROLE_NAME_PERSON_APPROVED_ACTIVE);
    }

    public String getClient() {
        return client;
    }

    public void setClient(final String client) {
        this.client = client;
    }

    /**
     * Returns an empty list on success. Otherwise it returns exactly one error, because the first
     * exception ends the work: UserAlreadyExistsException becomes MOBILE_EXISTS, and anything else
     * becomes COULD_NOT_BE_CREATED or COULD_NOT_BE_SAVED depending on isNew. Changes saved before
     * the failure stay saved.
     */
    public static List<Error> save(Person person, boolean isNew, HttpServletRequest request) {
        List<Error> errors = new ArrayList<Error>();
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        UserService userService = imcmsSystem.getUserService();
        TemplateService templateService = imcmsSystem.getTemplateService();
        try {
            User personUser = person.getUser();
            // User.getLoginName() returns mobile
            if (!person.getMobileStripped().equals(personUser.getLoginName())) {
                personUser.setLoginName(person.getMobileStripped());
            }
            if (null != person.getPassword()) {
                personUser.setPassword(person.getPassword());
            }
            personUser.setFirstName(person.getFirstname());
            personUser.setLastName(person.getLastname());
            // The base role is added only when missing. The two visibility roles are always
            // removed first and then re-added from the current flags, so a hidden or
            // no-longer-approved profile loses them.
            Role rolePerson = getRolePerson(request);
            Role roleVisible = getRolePersonVisible(request);
            Role roleApprovedVisible = getRolePersonApprovedAndVisible(request);
            if (!personUser.hasRole(rolePerson)) {
                personUser.addRole(rolePerson);
            }
            personUser.removeRole(roleVisible);
            personUser.removeRole(roleApprovedVisible);
            if (person.hasVisibleProfile()) {
                personUser.addRole(roleVisible);
            }
            // Overall status follows a fixed order: any approved account plus a visible profile
            // gives APPROVED_AND_ACTIVE and the public role; any approved account alone gives
            // APPROVED_AND_INACTIVE; all disapproved, or none at all, gives DISAPPROVED; anything
            // else gives NEW. Example: [APPROVED, NEW] hidden → APPROVED_AND_INACTIVE.
            if (person.isApprovedForAnyAccount() && person.hasVisibleProfile()) {
                personUser.addRole(roleApprovedVisible);
                person.setStatus(Status.APPROVED_AND_ACTIVE);
            } else if (person.isApprovedForAnyAccount()) {
                person.setStatus(Status.APPROVED_AND_INACTIVE);
            } else if (person.isDisapprovedForAllAccounts()) {
                person.setStatus(Status.DISAPPROVED);
            } else {
                person.setStatus(Status.NEW);
            }
            personUser.setCompany(person.getClient());
            // The user is saved before the document, so a duplicate login name (the mobile) raises
            // UserAlreadyExistsException before any document change is made.
            userService.saveUser(personUser);
            TextDocument personDoc = person.getTextDoc();
            // The headline is the configured prefix plus "Lastname Firstname". The publisher is
            // set to the user, which is how fromDocument later finds the user again.
            personDoc.setHeadline(SystemProperties.Prop.PERSON_NAME_PREFIX.getString().trim() + " " + person.getLastnameFirstname());
            personDoc.setPublisher(personUser);
            personDoc.setPublicationStatus(Document.PublicationStatus.APPROVED);
            personDoc.addCategory(PersonUtils.getPersonMainCategory(documentService));
            personDoc.setTemplate(templateService.getTemplate(Account.TEMPLATE_NAME));
            // Stored as the enum name so that Status.valueOf in the factories can parse it back.
            personDoc.setHtmlTextField(TXT_STATUS, person.getStatus().toString());
            personDoc.setPlainTextField(TXT_FIRSTNAME, person.getFirstname());
            personDoc.setPlainTextField(TXT_LASTNAME, person.getLastname());
            personDoc.setPlainTextField(TXT_BIRTHDATE, person.getBirthdate());
            personDoc.setPlainTextField(TXT_GENDER, person.getGender());
            personDoc.setPlainTextField(TXT_ADDRESS1, person.getAddress1());
            personDoc.setPlainTextField(TXT_ZIP, person.getZip());
            personDoc.setPlainTextField(TXT_CITY, person.getCity());
            personDoc.setPlainTextField(TXT_TEL1, person.getTel1());
            personDoc.setPlainTextField(TXT_MOBILE, person.getMobile());
            personDoc.setPlainTextField(TXT_EMAIL, person.getEmail());
            personDoc.setPlainTextField(TXT_PROFESSION, person.getProfession());
            personDoc.setPlainTextField(TXT_OTHER, person.getOther());
            if (null != person.getImage()) {
                personDoc.setImage(IMG_IMAGE, person.getImage());
            }
            // The accounts menu is emptied and rebuilt from the person's current list, so removed
            // accounts disappear from it.
            TextDocument.Menu accountMenu = personDoc.getMenu(MENU_ACCOUNTS);
            Document[] accountDocsOld = accountMenu.getDocuments();
            for (Document doc : accountDocsOld) {
                accountMenu.removeDocument(doc);
            }
            // Clears the status field of every known account first, so accounts the person left
            // keep no stale status. Then only the person's own accounts are rewritten below.
            for (Account account : AccountUtils.getAllAccounts(request)) {
                personDoc.setHtmlTextField((TXT_ACCOUNT_STATUS_OFFSET + account.getTextDoc().getId()), "");
            }
            // A null account list makes this loop throw; the generic catch then reports a
            // create/save error.
            List<Account> newAccounts = person.getPersonAccounts();
            for (Account newAccount : newAccounts) {
                accountMenu.addDocument(newAccount.getTextDoc());
                personDoc.setHtmlTextField((TXT_ACCOUNT_STATUS_OFFSET + newAccount.getTextDoc().getId()), newAccount.getPersonAccountStatus().toString());
            }
            // All categories of the account-category type are replaced with the person's full
            // list, default categories included (argument true).
            CategoryType catTypeAccountCats = documentService.getCategoryType(SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString());
            Category[] accountCatsOld = personDoc.getCategoriesOfType(catTypeAccountCats);
            for (Category oldCat : accountCatsOld) {
                personDoc.removeCategory(oldCat);
            }
            List<AccountCategory> newAccountCategories = person.getPersonAccountCategories(true);
            for (AccountCategory newAccountCategory : newAccountCategories) {
                personDoc.addCategory(newAccountCategory.getCategory());
            }
            // Every client-specific text field of every account is blanked before the person's own
            // answers are written, so answers to questions no longer shown are wiped.
            List<Account> allAccounts = AccountUtils.getAllAccounts(request);
            for (Account account : allAccounts) {
                List<ClientSpecificText> clientSpecificTexts = account.getClientSpecificTexts(false);
                if (clientSpecificTexts.isEmpty()) continue;
                for (ClientSpecificText clientSpecificText : clientSpecificTexts) {
                    int textField = clientSpecificText.getTextFieldNumber();
                    personDoc.setHtmlTextField(textField, "");
                }
            }
            person.writeLog("Accounts added");
            List<ClientSpecificTextfield> clientSpecificTextfields = person.getClientSpecificTextfields();
            if (null != clientSpecificTextfields && !clientSpecificTextfields.isEmpty()) {
                for (ClientSpecificTextfield clientSpecificTextfield : clientSpecificTextfields) {
                    int textField = clientSpecificTextfield.getTextFieldNumber();
                    personDoc.setPlainTextField(textField, clientSpecificTextfield.getText());
                }
            }
            // Only this call persists the document changes above; the user record was already
            // saved separately.
            documentService.saveChanges(personDoc);
            person.writeLog("document saved");
            // The document id, as text, is stored in the user's other-phone field; fromUser parses
            // it with Integer.parseInt. The user is therefore saved a second time, after the
            // document has been saved.
            personUser.setOtherPhone(personDoc.getId() + "");
            userService.saveUser(personUser);
        } catch (UserAlreadyExistsException uaee) {
            person.writeLog("Person.save() UserAlreadyExistsException:\n" + SystemUtils.getException(uaee, "", false));
            LOG.error("Person.save() UserAlreadyExistsException:\n" + SystemUtils.getException(uaee, "", false));
            errors.add(Error.MOBILE_EXISTS);
        } catch (Exception e) {
            person.writeLog("Person.save() ERROR:\n" + SystemUtils.getException(e, "", false));
            LOG.error("Person.save() ERROR:\n" + SystemUtils.getException(e, "", false));
            errors.add(isNew ? Error.COULD_NOT_BE_CREATED : Error.COULD_NOT_BE_SAVED);
        }
        return errors;
    }

    /**
     * Returns null on any failure, including a missing or non-numeric other-phone value or a
     * missing document.
     */
    public static Person fromUser(User theUser, HttpServletRequest request) {
        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
            DocumentService documentService = imcmsSystem.getDocumentService();
            Role roleVisible = getRolePersonVisible(request);
            // Relies on save having stored the document id in the other-phone field.
            TextDocument personDoc = documentService.getTextDocument(Integer.parseInt(theUser.getOtherPhone()));
            Person person = new Person(theUser, personDoc);
            try {
                // A missing or unrecognized status text falls back to NEW rather than NONE.
                person.setStatus(Status.valueOf(personDoc.getTextField(TXT_STATUS).getHtmlFormattedText()));
            } catch (Exception se) {
                person.setStatus(Status.NEW);
            }
            person.setClient(theUser.getCompany());
            person.setVisibleProfile(theUser.hasRole(roleVisible));
            person.setFirstname(personDoc.getTextField(TXT_FIRSTNAME).getText());
            person.setLastname(personDoc.getTextField(TXT_LASTNAME).getText());
            person.setBirthdate(personDoc.getTextField(TXT_BIRTHDATE).getText());
            person.setGender(personDoc.getTextField(TXT_GENDER).getText());
            person.setAddress1(personDoc.getTextField(TXT_ADDRESS1).getText());
            person.setZip(personDoc.getTextField(TXT_ZIP).getText());
            person.setCity(personDoc.getTextField(TXT_CITY).getText());
            person.setTel1(personDoc.getTextField(TXT_TEL1).getText());
            person.setMobile(personDoc.getTextField(TXT_MOBILE).getText());
            person.setEmail(personDoc.getTextField(TXT_EMAIL).getText());
            person.setProfession(personDoc.getTextField(TXT_PROFESSION).getText());
            person.setOther(personDoc.getTextField(TXT_OTHER).getText());
            person.setImage(personDoc.getImage(IMG_IMAGE));
            List<Account> personAccounts = new ArrayList<Account>();
            Document[] accountDocsInPersonMenu = personDoc.getMenu(MENU_ACCOUNTS).getDocuments();
            CategoryType catTypeAccountCats = documentService.getCategoryType((SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString()));
            Category[] arrCats = personDoc.getCategoriesOfType(catTypeAccountCats);
            List<Category> allAccountCategoriesForPerson = new ArrayList<Category>();
            List<AccountCategory> personAccountCategories = new ArrayList<AccountCategory>();
            // Each account in the menu is loaded on its own; an exception for one account silently
            // drops it and the loop moves on to the next.
            for (Document accountDocInPersonMenu : accountDocsInPersonMenu) {
                try {
                    TextDocument accountTextDoc = (TextDocument) accountDocInPersonMenu;
                    Account account = AccountUtils.fromDocument(accountTextDoc, request);
                    // An empty per-account status leaves whatever status AccountUtils.fromDocument
                    // gave the account, and an unparseable one is ignored the same way.
                    String sAccountStatusForPerson = personDoc.getTextField(TXT_ACCOUNT_STATUS_OFFSET + accountTextDoc.getId()).getHtmlFormattedText();
                    if (!"".equals(sAccountStatusForPerson)) {
                        try {
                            AccountStatus accountStatus = AccountStatus.valueOf(sAccountStatusForPerson);
                            account.setPersonAccountStatus(accountStatus);
                        } catch (Exception e1) {
                            // ignore account status if not found
                        }
                    }
                    personAccounts.add(account);
                    // allAccountCategoriesForPerson is created once, outside the loop. Each pass
                    // adds every person category again and filters the list by
                    // AccountCategoriesFilterPredicate for this account's id before wrapping what
                    // remains.
                    if (null != arrCats && arrCats.length > 0) {
                        allAccountCategoriesForPerson.addAll(Arrays.asList(arrCats));
                        CollectionUtils.filter(allAccountCategoriesForPerson, new AccountCategoriesFilterPredicate(account.getId()));
                        for (Category accountCategoryImcms : allAccountCategoriesForPerson) {
                            AccountCategory accountCategory = new AccountCategory(account, accountCategoryImcms);
                            personAccountCategories.add(accountCategory);
                        }
                    }
                } catch (Exception e) {} // If all else fails
            }
            person.setPersonAccounts(personAccounts);
            person.setPersonAccountCategories(personAccountCategories);

            return person;
        } catch (Exception e) {
            // Every failure in the outer block ends up here, so callers must check for null.
            return null;
        }
    }
    
    /**
     * Returns person from text doc
     */
    public static Person fromDocument(TextDocument personDoc, HttpServletRequest request) {
        // Unlike fromUser, this has no outer catch, so a missing publisher or text field
        // propagates as an exception. The person's user is the document's publisher, which save
        // sets.
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        Role roleVisible = getRolePersonVisible(request);
        User theUser = personDoc.getPublisher();
        Person person = new Person(theUser, personDoc);
        // Same fallback as fromUser: an unreadable status becomes NEW.
        try {
            person.setStatus(Status.valueOf(personDoc.getTextField(TXT_STATUS).getHtmlFormattedText()));
        } catch (Exception se) {
            person.setStatus(Status.NEW);
        }
        person.setClient(theUser.getCompany());
        person.setVisibleProfile(theUser.hasRole(roleVisible));
        person.setFirstname(personDoc.getTextField(TXT_FIRSTNAME).getText());
        person.setLastname(personDoc.getTextField(TXT_LASTNAME).getText());
        person.setBirthdate(personDoc.getTextField(TXT_BIRTHDATE).getText());
        person.setGender(personDoc.getTextField(TXT_GENDER).getText());
        person.setAddress1(personDoc.getTextField(TXT_ADDRESS1).getText());
        person.setZip(personDoc.getTextField(TXT_ZIP).getText());
        person.setCity(personDoc.getTextField(TXT_CITY).getText());
        person.setTel1(personDoc.getTextField(TXT_TEL1).getText());
        person.setMobile(personDoc.getTextField(TXT_MOBILE).getText());
        person.setEmail(personDoc.getTextField(TXT_EMAIL).getText());
        person.setProfession(personDoc.getTextField(TXT_PROFESSION).getText());
        person.setOther(personDoc.getTextField(TXT_OTHER).getText());
        person.setImage(personDoc.getImage(IMG_IMAGE));
        List<Account> personAccounts = new ArrayList<Account>();
        Document[] accountDocsInPersonMenu = personDoc.getMenu(MENU_ACCOUNTS).getDocuments();
        CategoryType catTypeAccountCats = documentService.getCategoryType((SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString()));
        Category[] arrCats = personDoc.getCategoriesOfType(catTypeAccountCats);
        List<Category> allAccountCategoriesForPerson = new ArrayList<Category>();
        List<AccountCategory> personAccountCategories = new ArrayList<AccountCategory>();
        // Same per-account loading, status parsing and category wrapping as in fromUser; a failure
        // for one account drops only that account.
        for (Document accountDocInPersonMenu : accountDocsInPersonMenu) {
            try {
                TextDocument accountTextDoc = (TextDocument) accountDocInPersonMenu;
                Account account = AccountUtils.fromDocument(accountTextDoc, request);
                String sAccountStatusForPerson = personDoc.getTextField(TXT_ACCOUNT_STATUS_OFFSET + accountTextDoc.getId()).getHtmlFormattedText();
                if (!"".equals(sAccountStatusForPerson)) {
                    try {
                        AccountStatus accountStatus = AccountStatus.valueOf(sAccountStatusForPerson);
                        account.setPersonAccountStatus(accountStatus);
                    } catch (Exception e1) {
                        // ignore account status if not found
                    }
                }
                personAccounts.add(account);
                if (null != arrCats && arrCats.length > 0) {
                    allAccountCategoriesForPerson.addAll(Arrays.asList(arrCats));
                    CollectionUtils.filter(allAccountCategoriesForPerson, new AccountCategoriesFilterPredicate(account.getId()));
                    for(Category accountCategoryImcms : allAccountCategoriesForPerson) {
                        AccountCategory accountCategory = new AccountCategory(account, accountCategoryImcms);
                        personAccountCategories.add(accountCategory);
                    }
                }
            } catch (Exception e) {} // If all else fails
        }
        person.setPersonAccounts(personAccounts);
        person.setPersonAccountCategories(personAccountCategories);

        return person;
    }

    /**
     * Errors are kept per view under the key PERSON_ERROR followed by the view's name. A duplicate
     * error is not added twice, and the list is put back in case it was newly created.
     */
    public static void addError(PageView.View pageView, Error error, HttpServletRequest request) {
        // The attribute is cast without a check, so anything else stored under this key fails with
        // ClassCastException.
        List<Error> errors = (null == request.getAttribute(PERSON_PARAM_ERROR + pageView.toString()) ? new ArrayList<Error>() : (List<Error>) request.getAttribute(PERSON_PARAM_ERROR + pageView.toString()));
        if (!errors.contains(error)) {
            errors.add(error);
        }
        request.setAttribute((PERSON_PARAM_ERROR + pageView.toString()), errors);
    }

    /**
     * A null list adds nothing but still stores a (possibly empty) list under the key.
     */
    public static void addErrorAll(PageView.View pageView, List<Error> errorList, HttpServletRequest request) {
        List<Error> errors = (null == request.getAttribute(PERSON_PARAM_ERROR + pageView.toString()) ? new ArrayList<Error>() : (List<Error>) request.getAttribute(PERSON_PARAM_ERROR + pageView.toString()));
        if (null != errorList) {
            for (Error error : errorList) {
                if (!errors.contains(error)) {
                    errors.add(error);
                }
            }
        }
        request.setAttribute((PERSON_PARAM_ERROR + pageView.toString()), errors);
    }

    /**
     * When nothing is stored, a new empty list is returned without being saved, so adding to it
     * does not reach the request; use addError instead.
     */
    public static List<Error> getErrors(PageView.View pageView, HttpServletRequest request) {
        return (null == request.getAttribute(PERSON_PARAM_ERROR + pageView.toString()) ? new ArrayList<Error>() : (List<Error>) request.getAttribute(PERSON_PARAM_ERROR + pageView.toString()));
    }

    /**
     * Removes the whole list for the view; other views' lists stay untouched.
     */
    public static void clearErrors(PageView.View pageView, HttpServletRequest request) {
        request.removeAttribute(PERSON_PARAM_ERROR + pageView.toString());
    }

    /**
     * Appends a timestamped line to Personlog.txt under WEB-INF/logs. Every failure returns
     * silently, so logging never interrupts save.
     */
    public void writeLog(String event) {
        File webappPath = Imcms.getPath();
        // The logs directory is not created here; if it is missing, createNewFile throws and
        // nothing is written.
        File dir = new File(webappPath, (Person.PATH_LOGS)).getAbsoluteFile();
        File log_file = new File(dir, "Personlog.txt").getAbsoluteFile();
        if (!log_file.exists()) {
            try {
                log_file.createNewFile();
            } catch (Exception e) {
                return;
            }
        }
        FileOutputStream fos;
        try {
            // The true flag opens the file in append mode, so earlier entries are kept.
            fos = new FileOutputStream(log_file, true);
        } catch (FileNotFoundException e) {
            return;
        }
        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDate = dfD.format(new Date());
        // A non-empty event becomes "yyyy-MM-dd HH:mm:ss event" plus a newline; an empty event
        // writes only a blank line.
        if (!event.equals("")) {
            event = logDate + " " + event + "\n";
        } else {
            event = "\n";
        }
        try {
            // getBytes uses the platform default charset, so non-ASCII text is encoded the way the
            // server is configured.
            fos.write(event.getBytes());
        } catch (Exception e) {
            // the stream is closed below all the same
        }
        try {
            // Reached even when the write failed, so the stream opened above is closed in both
            // cases.
            fos.close();
        } catch (Exception e) {
            return;
        }
    }
}
