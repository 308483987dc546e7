/*
 * Holds one account's settings as a mutable, serializable bean. An optional TextDocument supplies
 * the id and name, and codes, mail texts, flags, categories and five numbered client-specific
 * slots live in plain fields. Identity, equality and hashing follow the attached document's id,
 * while ordering follows the name. getClientSpecificTexts turns the five label/rowcount pairs into
 * ClientSpecificText entries, each with a per-account text slot from
 * getTextOffsetClientSpecificText. Static helpers keep one list of Error values per view in a
 * request attribute, so validation code can collect errors and a later step of the same request
 * can read them.
 */
package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.addon.smssystem.PageView;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.TextDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * anything that is not an Account.
 */
public class Account implements Comparable, Serializable {
    
    /**
     * Prefix of the request attribute names used by the error helpers; the view's toString() is
     * appended to it, which gives each view its own error list.
     */
    public final static String ACCOUNT_PARAM_ERROR = "ACCOUNT_ERROR";
    /**
     * Base for client-specific text slots: getTextOffsetClientSpecificText adds id*100+nbr to it,
     * so each account gets its own block of 100 slots above this base.
     */
    public final static int TXT_OFFSET_CLIENT_SPEC = 10000000;
    /**
     * Fixed integer keys; apart from TXT_OFFSET_CLIENT_SPEC, none of these constants is read
     * inside this class.
     */
    public final static int TXT_ACCOUNTRESPONSIBLEEMAIL = 10011;
    public final static int TXT_MESSAGETEXT1 = 10014;
    public final static int TXT_MESSAGERECEIVESUCCESS = 10017;
    public final static int TXT_APPLYMAILFROM=10018;
    public final static int TXT_APPLYMAILSUBJECT=10019;
    public final static int TXT_APPLYMAILBODY0=10020;
    public final static int TXT_APPLYMAILBODY1=10021;

    public final static int TXT_APPROVEMAILFROM=10022;
    public final static int TXT_APPROVEMAILSUBJECT=10023;
    public final static int TXT_APPROVEMAILBODY=10024;


    public final static int TXT_CLIENTSPECIFICLABEL1=10025;
    public final static int TXT_CLIENTSPECIFICLABEL2=10026;
    public final static int TXT_CLIENTSPECIFICLABEL3=10027;
    public final static int TXT_CLIENTSPECIFICLABEL4=10028;
    public final static int TXT_CLIENTSPECIFICLABEL5=10029;
    
    public final static int TXT_CLIENTSPECIFICROWCOUNT1=10030;
    public final static int TXT_CLIENTSPECIFICROWCOUNT2=10031;
    public final static int TXT_CLIENTSPECIFICROWCOUNT3=10032;
    public final static int TXT_CLIENTSPECIFICROWCOUNT4=10033;
    public final static int TXT_CLIENTSPECIFICROWCOUNT5=10034;
    
    public final static int TXT_HELPTEXT1=10035;
    public final static int TXT_HELPTEXT2=10036;
    public final static int TXT_HELPTEXT3=10037;
    
    public final static int TXT_STATUS=10040;
    public final static int TXT_CODE=10041;

    public final static int TXT_CATEGORYHEADLINE=100412;
    
    public final static int TXT_ADMINMAILADDRESS=10050;
    public final static int TXT_ADMINMAILFROM=10051;
    public final static int TXT_ADMINMAILSUBJECT=10052;
    public final static int TXT_ADMINMAILBODY=10053;
    
    public final static int TXT_CLIENTSPECIFICMANDATORY1=10060;
    public final static int TXT_CLIENTSPECIFICMANDATORY2=10061;
    public final static int TXT_CLIENTSPECIFICMANDATORY3=10062;
    public final static int TXT_CLIENTSPECIFICMANDATORY4=10063;
    public final static int TXT_CLIENTSPECIFICMANDATORY5=10064;
    
    public final static int TXT_APPENDDATETIMETOMESSAGE=28018;
    public final static int TXT_ALLOWFREETEXT=28020;
    public final static int TXT_SHOWJOBTYPESETTING=28021;
    public final static int TXT_REGISTRATIONREQUIRED=28022;
    public final static int TXT_ALLOWDESTINATIONS=28027;
    public final static int TXT_ALLOWORIGINATOR=28028;

    public final static int TXT_MESSAGE2ISACTIVE=28019;
    public final static int TXT_MESSAGE1ISACTIVE=28023;
    public final static int TXT_USEPREDEFINED=28024;
    public final static int TXT_APPENDNUMBERTOMESSAGE=28025;
    public final static int TXT_APPENDSTATUSESTOMESSAGE=28026;
    
    
    public final static int TXT_CLIENTSPECIFICQUESTION=30000;
    public final static int TXT_CLIENTSPECIFICQUESTIONTYPE=30100;
    public final static int TXT_CLIENTSPECIFICQUESTIONMANDATORY=30120;
    public final static int TXT_CLIENTSPECIFICQUESTIONDEFAULT=30140;
    public final static int TXT_CLIENTSPECIFICQUESTIONLABEL=30200;
    
    
    /**
     * Mirrors SystemUtils.TEMPLATE_NAME so callers can reach the template name through Account.
     */
    public final static String TEMPLATE_NAME = SystemUtils.TEMPLATE_NAME;

    /**
     * Optional backing document; when set it supplies getId and getName, and when null the id is 0
     * and the name comes from the name field.
     */
    private TextDocument textDoc;
    /**
     * Used only while textDoc is null; once a document is attached, setName writes the headline
     * instead and leaves this field unchanged.
     */
    private String name = "";
    private String code = "";
    private String categoryHeadline = "";
    /**
     * New accounts start ACTIVE, with person account status NEW.
     */
    private Status status = Status.ACTIVE;
    private Person.AccountStatus accountStatus = Person.AccountStatus.NEW;
    private String accountResponsibleEmail = "";
    /**
     * Starts null; getAccountCategories(false) copies it with addAll, which throws
     * NullPointerException unless setAccountCategories has supplied a list first.
     */
    private List<AccountCategory> accountCategories;
    private List<Category> accountCategoriesImcms;
    private Category serviceCategory;
    private Category clientCategory;
    /**
     * Unlike the string fields initialised to "" around them, these four start null until their
     * setters are called.
     */
    private String messageText1;
    private String[][] outStatusList;
    private String[][] inStatusList;
    private String messageReceiveSuccess;
    /**
     * Package-private, unlike most fields, so classes in this package can read and write them
     * without the getters.
     */
    boolean appendDateTimeToMessage;
    boolean appendNumberToMessage;
    boolean appendStatusesToMessage;
    private String applyMailFrom = "";
    private String applyMailSubject = "";
    private String applyMailBody0 = "";
    private String applyMailBody1 = "";

    private String approveMailFrom = "";
    private String approveMailSubject = "";
    private String approveMailBody = "";

    private String adminMailAddress = "";
    private String adminMailFrom = "";
    private String adminMailSubject = "";
    private String adminMailBody = "";

    /**
     * Label n and rowcount n together feed ClientSpecificText n in getClientSpecificTexts; labels
     * must stay non-null because that method calls trim() on each of them.
     */
    private String clientSpecificLabel1 = "";
    private String clientSpecificLabel2 = "";
    private String clientSpecificLabel3 = "";
    private String clientSpecificLabel4 = "";
    private String clientSpecificLabel5 = "";

    private String clientSpecificRowcount1 = "";
    private String clientSpecificRowcount2 = "";
    private String clientSpecificRowcount3 = "";
    private String clientSpecificRowcount4 = "";
    private String clientSpecificRowcount5 = "";

    /**
     * Kept as strings and only passed through their getters and setters; nothing in this class
     * reads them.
     */
    private String clientSpecificMandatory1 = "";
    private String clientSpecificMandatory2 = "";
    private String clientSpecificMandatory3 = "";
    private String clientSpecificMandatory4 = "";
    private String clientSpecificMandatory5 = "";
    boolean allowFreeText;
    boolean usePredefined;
    boolean registrationRequired;
    boolean showJobtypeSetting;
    boolean allowDestinations;
    boolean allowOriginator;
    private String helpText1 = "";
    private String helpText2 = "";
    private String helpText3 = "";
    private boolean message1IsActive = false;
    private boolean message2IsActive  = false;

    /**
     * Each constant carries a display label whose special characters are already written as HTML
     * character entities.
     */
    public enum Status {
        
        ACTIVE("Aktiv"),
        FROZEN("Fryst (synlig men inaktiv)"),
        ADMIN("Dold (dold men aktiv i admin vid skapa/s&ouml;k m.m.)"),
        HIDDEN("Inaktiv (&auml;ven i admin)");
        
        private final String label;

        private Status(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
        
    }
    
    /**
     * Validation outcomes, collected per view through addError and addErrorAll and read back with
     * getErrors.
     */
    public enum Error {

        NAME_EMPTY, 
        CODE_EXISTS,
        CODE_EMPTY,
        CODE_CHAR_COUNT,
        COULD_NOT_BE_CREATED,
        COULD_NOT_BE_SAVED;
        
    } 
    
    /**
     * textDoc may be null, which gives id 0 and makes getName and setName use the local name
     * field.
     */
    public Account(TextDocument textDoc) {
        this.textDoc = textDoc;
    }
    
    /**
     * Orders by getName(): the headline when a text document is attached, otherwise the field.
     */
    public int compareTo(Object o) {
		// Case-insensitive, so "alpha" and "Alpha" compare as 0 even though equals looks only at
		// ids; a null name on either side throws NullPointerException.
		return this.getName().compareToIgnoreCase(((Account) o).getName());
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Account)) return false;
        
        Account account = (Account) o;
        
        // Equality is by document id alone, so two accounts without documents both report id 0 and
        // count as equal.
        return getId() == account.getId();
    }

    @Override
    public int hashCode() {
        // Consistent with equals through the id; because the id follows the attached document,
        // calling setTextDoc on an account held in a HashSet or used as a HashMap key changes its
        // hash and leaves the entry unreachable.
        return getId();
    }
    
    public int getId() {
        return null != textDoc ? textDoc.getId() : 0;
    }

    public TextDocument getTextDoc() {
        return textDoc;
    }

    /**
     * Replacing the document changes id, name, equality and hash at the same moment.
     */
    public void setTextDoc(TextDocument textDoc) {
        this.textDoc = textDoc;
    }

    public boolean getAllowDestinations() {
        return this.allowDestinations;
    }

    public void setAllowDestinations(boolean allowDestinations) {
        this.allowDestinations = allowDestinations;
    }

    public boolean getAllowOriginator()
    {
        return this.allowOriginator;
    }
    public void setAllowOriginator(boolean allowOriginator)
    {
        this.allowOriginator = allowOriginator;
    }

    public String getName() {
        return null != textDoc ? textDoc.getHeadline() : name;
    }

    public void setName(String name) {
        // With a document attached, the new name goes straight to its headline, so getName returns
        // it immediately.
        if (null != textDoc) {
            textDoc.setHeadline(name);
        } else {
           this.name = name; 
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCategoryHeadline() {
        return categoryHeadline;
    }

    public void setCategoryHeadline(String categoryHeadline) {
        this.categoryHeadline = categoryHeadline;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Person.AccountStatus getPersonAccountStatus() {
        return accountStatus;
    }

    public void setPersonAccountStatus(Person.AccountStatus personAccountStatus) {
        this.accountStatus = personAccountStatus;
    }

    public String getAccountResponsibleEmail() {
        return accountResponsibleEmail;
    }

    public void setAccountResponsibleEmail(String accountResponsibleEmail) {
        this.accountResponsibleEmail = accountResponsibleEmail;
    }

    /**
     * With true, returns the stored list itself, so changes made by the caller alter this account;
     * with false, returns a new list with the entries rejected by
     * AccountCategoryNotDefaultFilterPredicate removed.
     */
    public List<AccountCategory> getAccountCategories(boolean showDefaultCategory) {
        if (showDefaultCategory) {
            return this.accountCategories;
        } else {
            // The copy is needed because CollectionUtils.filter removes non-matching elements in
            // place and would otherwise strip them from the stored list.
            List<AccountCategory> accountCategoriesFiltered = new ArrayList<AccountCategory>();
            accountCategoriesFiltered.addAll(accountCategories);
            CollectionUtils.filter(accountCategoriesFiltered, new AccountCategoryNotDefaultFilterPredicate());
            return accountCategoriesFiltered;
        }
    }

    public void setAccountCategories(List<AccountCategory> accountCategories) {
        this.accountCategories = accountCategories;
    }
    
    /**
     * Returned as stored, with no filtering, unlike getAccountCategories.
     */
    public List<Category> getAccountCategoriesImcms() {
        return accountCategoriesImcms;
    }
    
    public void setAccountCategoriesImcms(List<Category> accountCategoriesImcms) {
        this.accountCategoriesImcms = accountCategoriesImcms;
    }
    
    public String getMessageText1() {
        return messageText1;
    }

    public void setMessageText1(String messageText1) {
        this.messageText1 = messageText1;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller reach this
     * account; the same holds for getInStatusList.
     */
    public String[][] getOutStatusList() {
        return outStatusList;
    }

    public void setOutStatusList(String[][] outStatusList) {
        this.outStatusList = outStatusList;
    }

    public String[][] getInStatusList() {
        return inStatusList;
    }

    public void setInStatusList(String[][] inStatusList) {
        this.inStatusList = inStatusList;
    }
    
    public String getMessageReceiveSuccess() {
        return messageReceiveSuccess;
    }

    public void setMessageReceiveSuccess(String messageReceiveSuccess) {
        this.messageReceiveSuccess = messageReceiveSuccess;
    }

    public boolean getAppendDateTimeToMessage() {
        return appendDateTimeToMessage;
    }

    public void setAppendDateTimeToMessage(boolean appendDateTimeToMessage) {
        this.appendDateTimeToMessage = appendDateTimeToMessage;
    }
    public boolean getAppendNumberToMessage() {
        return appendNumberToMessage;
    }

    public void setAppendNumberToMessage(boolean appendNumberToMessage) {
        this.appendNumberToMessage = appendNumberToMessage;
    }
    public boolean getAppendStatusesToMessage() {
        return appendStatusesToMessage;
    }

    public void setAppendStatusesToMessage(boolean appendStatusesToMessage) {
        this.appendStatusesToMessage = appendStatusesToMessage;
    }

    public boolean getAllowFreeText() { return this.allowFreeText; }

    public void setAllowFreeText(boolean allowFreeText) { this.allowFreeText = allowFreeText; }

    public boolean getUsePredefined() { return this.usePredefined; }

    public void setUsePredefined(boolean usePredefined) { this.usePredefined = usePredefined; }

    public boolean getRegistrationRequired() { return this.registrationRequired; }

    public void setRegistrationRequired(boolean registrationRequired) { this.registrationRequired = registrationRequired; }

    public boolean getShowJobtypeSetting() { return this.showJobtypeSetting; }

    public void setShowJobtypeSetting(boolean showJobtypeSetting) { this.showJobtypeSetting = showJobtypeSetting; }

    public String getApplyMailFrom() {
        return applyMailFrom;
    }

    public void setApplyMailFrom(String applyMailFrom) {
        this.applyMailFrom = applyMailFrom;
    }

    public String getApplyMailSubject() {
        return applyMailSubject;
    }

    public void setApplyMailSubject(String applyMailSubject) {
        this.applyMailSubject = applyMailSubject;
    }

    public String getApplyMailBody0() {
        return applyMailBody0;
    }

    public void setApplyMailBody0(String applyMailBody0) {
        this.applyMailBody0 = applyMailBody0;
    }

     public String getApplyMailBody1() {
        return applyMailBody1;
    }

    public void setApplyMailBody1(String applyMailBody1) {
        this.applyMailBody1 = applyMailBody1;
    }

    public String getApproveMailFrom() {
        return approveMailFrom;
    }

    public void setApproveMailFrom(String approveMailFrom) {
        this.approveMailFrom = approveMailFrom;
    }

    public String getApproveMailSubject() {
        return approveMailSubject;
    }

    public void setApproveMailSubject(String approveMailSubject) {
        this.approveMailSubject = approveMailSubject;
    }

     public String getApproveMailBody() {
        return approveMailBody;
    }

    public void setApproveMailBody(String approveMailBody) {
        this.approveMailBody = approveMailBody;
    }

     public String getAdminMailAddress() {
        return adminMailAddress;
    }

    public void setAdminMailAddress(String adminMailAddress) {
        this.adminMailAddress = adminMailAddress;
    }

      public String getAdminMailFrom() {
        return adminMailFrom;
    }

    public void setAdminMailFrom(String adminMailFrom) {
        this.adminMailFrom = adminMailFrom;
    }

    public String getAdminMailSubject() {
        return adminMailSubject;
    }

    public void setAdminMailSubject(String adminMailSubject) {
        this.adminMailSubject = adminMailSubject;
    }

     public String getAdminMailBody() {
        return adminMailBody;
    }

    public void setAdminMailBody(String adminMailBody) {
        this.adminMailBody = adminMailBody;
    }

    public String getClientSpecificLabel1() {
        return clientSpecificLabel1;
    }

    public void setClientSpecificLabel1(String clientSpecificLabel1) {
        this.clientSpecificLabel1 = clientSpecificLabel1;
    }

    public String getClientSpecificLabel2() {
        return clientSpecificLabel2;
    }

    public void setClientSpecificLabel2(String clientSpecificLabel2) {
        this.clientSpecificLabel2 = clientSpecificLabel2;
    }

    public String getClientSpecificLabel3() {
        return clientSpecificLabel3;
    }

    public void setClientSpecificLabel3(String clientSpecificLabel3) {
        this.clientSpecificLabel3 = clientSpecificLabel3;
    }

     public String getClientSpecificLabel4() {
        return clientSpecificLabel4;
    }

    public void setClientSpecificLabel4(String clientSpecificLabel4) {
        this.clientSpecificLabel4 = clientSpecificLabel4;
    }

     public String getClientSpecificLabel5() {
        return clientSpecificLabel5;
    }

    public void setClientSpecificLabel5(String clientSpecificLabel5) {
        this.clientSpecificLabel5 = clientSpecificLabel5;
    }

    public String getClientSpecificRowcount1() {
        return clientSpecificRowcount1;
    }

    public void setClientSpecificRowcount1(String clientSpecificRowcount1) {
        this.clientSpecificRowcount1 = clientSpecificRowcount1;
    }

    public String getClientSpecificRowcount2() {
        return clientSpecificRowcount2;
    }

    public void setClientSpecificRowcount2(String clientSpecificRowcount2) {
        this.clientSpecificRowcount2 = clientSpecificRowcount2;
    }

    public String getClientSpecificRowcount3() {
        return clientSpecificRowcount3;
    }

    public void setClientSpecificRowcount3(String clientSpecificRowcount3) {
        this.clientSpecificRowcount3 = clientSpecificRowcount3;
    }

    public String getClientSpecificRowcount4() {
        return clientSpecificRowcount4;
    }

    public void setClientSpecificRowcount4(String clientSpecificRowcount4) {
        this.clientSpecificRowcount4 = clientSpecificRowcount4;
    }

    public String getClientSpecificRowcount5() {
        return clientSpecificRowcount5;
    }

    public void setClientSpecificRowcount5(String clientSpecificRowcount5) {
        this.clientSpecificRowcount5 = clientSpecificRowcount5;
    }

    /**
     * Slot index is 10000000 + id*100 + nbr; for example, id 57 and nbr 3 give 10000000 + 5700 + 3
     * = 10005703. Slots stay distinct between accounts only while nbr is below 100, and an account
     * with no document (id 0) gets 10000001 to 10000005.
     */
    public int getTextOffsetClientSpecificText( int nbr )
    {
        return Account.TXT_OFFSET_CLIENT_SPEC + ((getId() * 100) + nbr);
    }
    
    public List<ClientSpecificText> getClientSpecificTexts(boolean showNotUsed) {
        // Builds five entries in slot order 1 to 5. For each, the first argument is false only
        // when the rowcount is exactly "1" (empty, null or "3" give true), the third is true when
        // the trimmed label is non-empty, and the last is the slot's text index. A null label
        // throws NullPointerException at trim().
        List<ClientSpecificText> returnList = new ArrayList<ClientSpecificText>();
        returnList.add(new ClientSpecificText(("1".equals(this.clientSpecificRowcount1) ? false : true), this.clientSpecificLabel1, "".equals(this.clientSpecificLabel1.trim()) ? false : true, getTextOffsetClientSpecificText( 1 )));
        returnList.add(new ClientSpecificText(("1".equals(this.clientSpecificRowcount2) ? false : true), this.clientSpecificLabel2, "".equals(this.clientSpecificLabel2.trim()) ? false : true, getTextOffsetClientSpecificText( 2 )));
        returnList.add(new ClientSpecificText(("1".equals(this.clientSpecificRowcount3) ? false : true), this.clientSpecificLabel3, "".equals(this.clientSpecificLabel3.trim()) ? false : true, getTextOffsetClientSpecificText( 3 )));
        returnList.add(new ClientSpecificText(("1".equals(this.clientSpecificRowcount4) ? false : true), this.clientSpecificLabel4, "".equals(this.clientSpecificLabel4.trim()) ? false : true, getTextOffsetClientSpecificText( 4 )));
        returnList.add(new ClientSpecificText(("1".equals(this.clientSpecificRowcount5) ? false : true), this.clientSpecificLabel5, "".equals(this.clientSpecificLabel5.trim()) ? false : true, getTextOffsetClientSpecificText( 5 )));
        
        // Filters the freshly built list in place; with showNotUsed true, all five entries come
        // back, including those with blank labels.
        if (!showNotUsed) {
            CollectionUtils.filter(returnList, new ClientSpecificTextInUseFilterPredicate());
        }
        return returnList;
    }

    /**
     * Reads the view's list from the request, appends the error only if it is not already present,
     * and stores the list back, so adding CODE_EMPTY twice leaves one entry; the list lasts only
     * as long as the request.
     */
    public static void addError(PageView.View pageView, Error error, HttpServletRequest request){
        // The cast is unchecked, so any non-list value stored under this key throws
        // ClassCastException here.
        List<Error> errors = (null == request.getAttribute(ACCOUNT_PARAM_ERROR + pageView.toString())) ? new ArrayList<Error>() : (List<Error>)request.getAttribute(ACCOUNT_PARAM_ERROR + pageView.toString());

        if (!errors.contains(error)) {
            errors.add(error);
        }
        
        // Needed for the first error, when the list was created here rather than read from the
        // request; on later calls it stores the same list again.
        request.setAttribute(ACCOUNT_PARAM_ERROR + pageView.toString(), errors);
    }

    /**
     * Merges a whole list with the same duplicate check, keeping first-seen order; a null
     * errorList is skipped but still leaves a possibly empty list stored under the key.
     */
    public static void addErrorAll(PageView.View pageView, List<Error> errorList, HttpServletRequest request){
        List<Error> errors = (null == request.getAttribute(ACCOUNT_PARAM_ERROR + pageView.toString())) ? new ArrayList<Error>() : (List<Error>)request.getAttribute(ACCOUNT_PARAM_ERROR + pageView.toString());

        if (null != errorList) {
            for (Error error : errorList) {
                if (!errors.contains(error)) {
                    errors.add(error);
                }
            }        
        }
        
        request.setAttribute(ACCOUNT_PARAM_ERROR + pageView.toString(), errors);
    }

    /**
     * When nothing is stored, returns a new empty list that is not put into the request, so adding
     * to it records nothing; addError must be used for that.
     */
    public static List<Error> getErrors(PageView.View pageView, HttpServletRequest request){
        return (null == request.getAttribute(ACCOUNT_PARAM_ERROR + pageView.toString())) ? new ArrayList<Error>() : (List<Error>)request.getAttribute(ACCOUNT_PARAM_ERROR + pageView.toString());
    }

    /**
     * Removes only this view's list; the lists of other views in the same request stay in place.
     */
    public static void clearErrors(PageView.View pageView,HttpServletRequest request) {
        request.removeAttribute(ACCOUNT_PARAM_ERROR + pageView.toString());
    }

    public void setMessage1IsActive( boolean newValue )
    {
        this.message1IsActive = newValue;
    }

    public boolean getMessage1IsActive()
    {
        return this.message1IsActive;
    }

    public void setMessage2IsActive( boolean newValue )
    {
        this.message2IsActive = newValue;
    }

    public boolean getMessage2IsActive()
    {
        return this.message2IsActive;
    }

    public void setHelpText1( String text )
    {
        this.helpText1 = text;
    }

    public void setHelpText2( String text )
    {
        this.helpText2 = text;
    }

    public void setHelpText3( String text )
    {
        this.helpText3 = text;
    }

    public String getHelpText1()
    {
        return this.helpText1;
    }

    public String getHelpText2()
    {
        return this.helpText2;
    }

    public String getHelpText3()
    {
        return this.helpText3;
    }

    public void setServiceCategory( Category category )
    {
        this.serviceCategory = category;
    }

    public Category getServiceCategory()
    {
        return this.serviceCategory;
    }

    public void setClientCategory( Category category )
    {
        this.clientCategory = category;
    }

    public Category getClientCategory()
    {
        return this.clientCategory;
    }

    public String getClientSpecificMandatory1() {
        return clientSpecificMandatory1;
    }

    public void setClientSpecificMandatory1(String clientSpecificMandatory1) {
        this.clientSpecificMandatory1 = clientSpecificMandatory1;
    }

    public String getClientSpecificMandatory2() {
        return clientSpecificMandatory2;
    }

    public void setClientSpecificMandatory2(String clientSpecificMandatory2) {
        this.clientSpecificMandatory2 = clientSpecificMandatory2;
    }

    public String getClientSpecificMandatory3() {
        return clientSpecificMandatory3;
    }

    public void setClientSpecificMandatory3(String clientSpecificMandatory3) {
        this.clientSpecificMandatory3 = clientSpecificMandatory3;
    }

    public String getClientSpecificMandatory4() {
        return clientSpecificMandatory4;
    }

    public void setClientSpecificMandatory4(String clientSpecificMandatory4) {
        this.clientSpecificMandatory4 = clientSpecificMandatory4;
    }

    public String getClientSpecificMandatory5() {
        return clientSpecificMandatory5;
    }

    public void setClientSpecificMandatory5(String clientSpecificMandatory5) {
        this.clientSpecificMandatory5 = clientSpecificMandatory5;
    }

}
