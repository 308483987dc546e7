/*
 * Utility methods over imCMS users and the person text documents that hold their details. They
 * look up the person category, generate passwords, deactivate users, list persons, and send
 * application and approval mails. Each method gets the ContentManagementSystem from the current
 * request. Listing either walks all users and filters them in memory, or builds a Lucene query
 * over the indexed person documents and post-filters the hits. getPersons and cleanUpUsers write
 * diagnostic HTML into session attributes.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountCategory;
import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.addon.smssystem.account.AccountVisibleFilterPredicate;
import com.velrerio.imcms.addon.smssystem.account.ClientSpecificText;
import com.velrerio.imcms.addon.smssystem.comparators.ImcmsUsersLastnameFirstnameComparator;
import com.velrerio.imcms.addon.smssystem.filters.PersonStatusForAccountFilterPredicate;
import com.velrerio.imcms.addon.smssystem.filters.PersonVisiblePredicate;
import com.velrerio.imcms.addon.smssystem.job.Job;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.Mail;
import com.velrerio.imcms.api.MailService;
import com.velrerio.imcms.api.NoPermissionException;
import com.velrerio.imcms.api.Role;
import com.velrerio.imcms.api.SaveException;
import com.velrerio.imcms.api.TextDocument;
import com.velrerio.imcms.api.User;
import com.velrerio.imcms.api.UserService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.classic.QueryParser;

public class PersonUtils {

    /**
     * Records failures in cleanUpUsers, getPersons and the two mail senders. deletePerson ignores
     * its exceptions without logging.
     */
    private final static Logger LOG = Logger.getLogger(PersonUtils.class);

    /**
     * Reads the category type name and category name from SystemProperties and resolves them
     * through the DocumentService. getPersons requires this category's id on every query.
     */
    public static Category getPersonMainCategory(DocumentService documentService) {
        String catTypeName = SystemProperties.Prop.PERSON_CATEGORY_TYPE_NAME.getString();
        String catName = SystemProperties.Prop.PERSON_CATEGORY_NAME.getString();
        return documentService.getCategory(documentService.getCategoryType(catTypeName), catName);
    }

    /**
     * Builds the password one character at a time, each chosen uniformly by SecureRandom from the
     * 31-character set below. A charCount of zero or less returns an empty string.
     */
    public static String getRandomPassword(int charCount) {
        char arrLettersNumbers[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7', '8', '9'};
        SecureRandom random = new SecureRandom();
        String pw = "";
        for (int i = 0; i < charCount; i++) {
            int idx = random.nextInt(arrLettersNumbers.length);
            // Adding "" turns the char into a one-character String before it is appended.
            pw += arrLettersNumbers[idx] + "";
        }

        // Letters are lowercased only after the whole string is built, so "K7QZ" becomes "k7qz";
        // digits are unchanged.
        return pw.toLowerCase();
    }

    /**
     * Deactivates a person instead of removing the user. It strips every role, renames the login,
     * marks the user inactive, saves, and only then deletes the person's text document. Any
     * exception ends the remaining steps silently, so a failed save leaves the document in place.
     */
    public static void deletePerson(Person person, HttpServletRequest request) {
        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
            DocumentService documentService = imcmsSystem.getDocumentService();
            UserService userService = imcmsSystem.getUserService();

            User user = person.getUser();
            // Remove user roles
            Role[] userRoles = user.getRoles();
            // Guards against a null or empty role array before removing roles one by one.
            if (null != userRoles && 0 < userRoles.length) {
                for (int i = 0; i < userRoles.length; i++) {
                    user.removeRole(userRoles[i]);
                }
            }

            // Appends the current epoch milliseconds to the prefix, so each deactivation frees the
            // old login name and gives a name that differs from earlier ones.
            user.setLoginName("X_inaktiverad_" + (new Date().getTime()));
            user.setActive(false);
            userService.saveUser(user);
            // Runs after saveUser, so the document is deleted only once the user change has been
            // stored.
            documentService.deleteDocument(person.getTextDoc());
        } catch (NoPermissionException npe) {
            // No rights
        } catch (SaveException saveException) {
            // Nothing has been saved
        } catch (Exception e) {
            // Any other failure is ignored
        }
    }

    /**
     * Deactivates users whose login is a leading 0 followed by at least seven more digits and who
     * lack a 4+ digit otherPhone. It collects an HTML line per cleaned user into a session
     * attribute.
     */
    public static void cleanUpUsers(HttpServletRequest request) {

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
            String debug = "";
            UserService userService = imcmsSystem.getUserService();

            for (User user : userService.getAllUsers()) {
                // Example: login "012345678" with otherPhone null or "12a4" is cleaned. Login
                // "01234" is skipped, and so is any user whose otherPhone is "1234".
                if ((user.getLoginName().matches("^0[\\d]{7,}$"))
                        && (((null == user.getOtherPhone()) || !user.getOtherPhone().matches("^[\\d]{4,}$")))) {
                    // The inner try makes one failing user get logged without stopping the loop
                    // over the rest.
                    try {
                        // Written before the rename so the debug line keeps the original login
                        // name.
                        debug += "<br/>User cleaned! UN:" + user.getLoginName() + ", name: " + (user.getFirstName() + " " + user.getLastName()).trim() + ", otherPhone: " + user.getOtherPhone();
                        // Remove user roles 
                        Role[] userRoles = user.getRoles();
                        if (null != userRoles && 0 < userRoles.length) {
                            for (int i = 0; i < userRoles.length; i++) {
                                user.removeRole(userRoles[i]);
                            }
                        }

                        user.setLoginName("X_cleaned_up_" + (new Date().getTime()));
                        user.setActive(false);
                        userService.saveUser(user);
                    } catch (Exception ex) {
                        // If the failure came from saveUser, the logged login name is already the
                        // renamed one.
                        LOG.error("cleanUpUsers(): user " + user.getLoginName() + " could not be cleaned", ex);
                    }
                }
            }

            // Stores an empty string when no user matched. Not reached if getAllUsers itself
            // throws.
            request.getSession().setAttribute("TEMP_debug_cleanup", debug);
        } catch (Exception e) {
            // Any failure is ignored
        }
    }

    /**
     * Returns all active, non-default users that have a name, sorted by last name and first name.
     */
    public static List<User> getAllUsersAndPersons(HttpServletRequest request) {
        // get system    
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();
        // Wraps the user array as a list for the loop; the result is collected separately in a new
        // ArrayList so it can be sorted.
        List<User> imcmsUsers = Arrays.asList(userService.getAllUsers());
        List<User> allUsersAndPersons = new ArrayList<User>();

        for (User imcmsUser : imcmsUsers) {
            // Trimming makes a user with both names empty produce "", which the check below
            // excludes.
            String fullName = (imcmsUser.getLastName() + " " + imcmsUser.getFirstName()).trim();
            if (imcmsUser.isActive() && !imcmsUser.isDefaultUser() && !"".equals(fullName)) {
                allUsersAndPersons.add(imcmsUser);
            }
        }
        // Sorts by last name and then first name, as the comparator's name and the Javadoc state.
        Collections.sort(allUsersAndPersons, new ImcmsUsersLastnameFirstnameComparator());

        return allUsersAndPersons;
    }

    /**
     * Shared body of the three getAllPersonnel variants. It keeps active, non-default users that
     * have a name, the person role and an otherPhone of 4 to 6 digits. It then optionally narrows
     * to one account, to approved persons on that account, and to a job's assigned persons.
     */
    private static List<Person> getAllPersons(Account account, boolean onlyApprovedForAccount, Job job, boolean onlyWorkersForJob, HttpServletRequest request) {
        // get system    
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();

        // Looked up once so each user is tested against the same role object.
        Role rolePerson = Person.getRolePerson(request);

        List<User> imcmsUsers = Arrays.asList(userService.getAllUsers());
        List<Person> allPersons = new ArrayList<Person>();
        boolean hasOwnPage;

        for (User imcmsUser : imcmsUsers) {
            String fullName = (imcmsUser.getLastName() + " " + imcmsUser.getFirstName()).trim();
            hasOwnPage = false;

            if (null != imcmsUser.getOtherPhone()) {
                // Only otherPhone values of 4 to 6 digits count, so "12345" passes and "1234567"
                // or "12a45" does not.
                hasOwnPage = imcmsUser.getOtherPhone().matches("^\\d{4,6}$");
            }
            // All five conditions must hold before a Person is built, so fromUser runs only for
            // candidates.
            if (imcmsUser.isActive() && !imcmsUser.isDefaultUser() && hasOwnPage && !"".equals(fullName) && imcmsUser.hasRole(rolePerson)) {
                Person person = Person.fromUser(imcmsUser, request);

                // Without an account every built person is kept. A null from fromUser is skipped
                // in both branches.
                if (null != person && null == account) {
                    allPersons.add(person);
                } else if (null != person) { // Only persons on the selected account
                    List<Account> personAccounts = person.getPersonAccounts();
                    // contains uses Account.equals, so the account must equal one in the person's
                    // list.
                    if (personAccounts.contains(account)) {
                        if (onlyApprovedForAccount) {
                            // Approval is checked only when the caller asked for it; otherwise any
                            // person on the account is kept.
                            if (person.isApprovedForAccount(account)) {
                                allPersons.add(person);
                            }
                        } else {
                            allPersons.add(person);
                        }
                    }
                }
            }
        }
        if (null != job && onlyWorkersForJob) { // Only persons assigned to the job
            // Applied after the account filter. retainAll compares with Person.equals against the
            // job's assigned persons.
            allPersons.retainAll(job.getAssignedPersons(request));
        }
        // Sorting happens last, once all filters have removed entries.
        Collections.sort(allPersons, PersonComparator.LASTNAME_FIRSTNAME.nullsLast());

        return allPersons;
    }

    public static List<Person> getAllPersonnel(HttpServletRequest request) {
        // No account, no job filter: every qualifying person.
        return getAllPersons(null, false, null, false, request);
    }

    public static List<Person> getAllPersonnelForAccount(Account account, boolean onlyApprovedForAccount, HttpServletRequest request) {
        // Restricts to persons on the account, and to approved ones when onlyApprovedForAccount is
        // true.
        return getAllPersons(account, onlyApprovedForAccount, null, false, request);
    }

    public static List<Person> getAllPersonnelForJob(Job job, boolean onlyWorkersForJob, HttpServletRequest request) {
        // The job filter applies only when job is non-null and onlyWorkersForJob is true;
        // otherwise this matches getAllPersonnel.
        return getAllPersons(null, false, job, onlyWorkersForJob, request);
    }

    /**
     * Searches the indexed person documents matching the given filters.
     *
     * @param search_string
     * @return
     */
    public static List<Person> getPersons(String search_string, Person.Status status, Account account, int accountCatId, HttpServletRequest request, String gender) {
        // Builds one Lucene query of required (+) clauses and fetches the matching documents. It
        // keeps persons whose user is active, sorts them by name, and then filters by per-account
        // status when an account is given.
        List<Person> persons = new ArrayList<Person>();

        // Declared outside the try so the session attribute at the end can always report the query
        // and hit count, even after an exception.
        String query = "";
        List<TextDocument> docs = Collections.emptyList();
        PersonVisiblePredicate personVisiblePredicate = null;

        String debug = "";
        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
            DocumentService documentService = imcmsSystem.getDocumentService();

            // Every query requires document type 2 and the person main category; the clauses below
            // only narrow it further.
            query = "+doc_type_id:2 +category_id:" + getPersonMainCategory(documentService).getId();

            // Status is matched on the indexed status text only without an account. Status NONE
            // adds no status clause.
            if (null == account && !Person.Status.NONE.equals(status)) { // with an account, status is filtered by AccountStatus below
                query += " +text" + Person.TXT_STATUS + ":(" + status.toString() + ")";
                if (Person.Status.APPROVED_AND_ACTIVE.equals(status)) {
                    debug += "<br/>new PersonVisiblePredicate(request)";
                    // Only for APPROVED_AND_ACTIVE without an account; otherwise the predicate
                    // stays null and getDocuments gets none.
                    personVisiblePredicate = new PersonVisiblePredicate(request);
                }
            }

            if (null != account) {
                // With an account, hits must carry that account's default category, if it has one.
                AccountCategory defaultAccountCategory = AccountUtils.getDefaultAccountCategory(account, documentService);
                if (null != defaultAccountCategory) {
                    query += " +category_id:" + defaultAccountCategory.getId();
                }
            } else {
                // Without an account, adds one required group holding an optional clause per
                // visible administered account. For example, categories 5 and 9 give "
                // +(category_id:5 category_id:9)", so a hit in either category matches.
                List<Account> allAccountsForAdministrator = AccountUtils.getAccountsForAdministrators(imcmsSystem.getCurrentUser(), request);
                // CollectionUtils.filter removes the rejected accounts from this list in place.
                CollectionUtils.filter(allAccountsForAdministrator, new AccountVisibleFilterPredicate(true));
                debug += "<br/>CollectionUtils.filter(allAccountsForAdministrator, new AccountVisibleFilterPredicate(true)) ;";

                query += " +(";
                int catCount = 0;
                for (Account adminAccount : allAccountsForAdministrator) {
                    AccountCategory defaultAccountCategory = AccountUtils.getDefaultAccountCategory(adminAccount, documentService);
                    if (null != defaultAccountCategory) {
                        // catCount decides whether a separating space is needed, so the first
                        // clause has none.
                        query += (catCount > 0 ? " category_id:" + defaultAccountCategory.getId() : "category_id:" + defaultAccountCategory.getId());
                        catCount++;
                    }
                }
                query += ")";
            }

            // A positive accountCatId adds a further required category; zero or negative adds
            // nothing.
            if (0 < accountCatId) {
                query += " +category_id:" + accountCatId;
            }

            // gender must be non-null; "both" skips the clause, and any other value is matched
            // against the gender text field.
            if (!gender.equals("both")) {
                query += " +text" + Person.TXT_GENDER + ":(" + gender + ")";
            }

            if (!search_string.equals("")) {
                // Escaping makes Lucene syntax characters in the user's input match literally
                // before the trailing * is added.
                search_string = QueryParser.escape(search_string);
                // Each field gets an optional prefix clause inside one required group, so a match
                // in any field suffices. For example, "ann" yields clauses such as text<firstname
                // field>:(ann*).
                query += " +(text" + Person.TXT_BIRTHDATE + ":("
                        + search_string + "*) "
                        + "text" + Person.TXT_FIRSTNAME + ":(" + search_string + "*) "
                        + "text" + Person.TXT_LASTNAME + ":(" + search_string + "*) "
                        + "text" + Person.TXT_LASTNAMEFIRSTNAME + ":(" + search_string + "*) "
                        + "text" + Person.TXT_FIRSTNAMELASTNAME + ":(" + search_string + "*) "
                        + "text" + Person.TXT_ADDRESS1 + ":(" + search_string + "*) "
                        + "text" + Person.TXT_ZIP + ":(" + search_string + "*) "
                        + "text" + Person.TXT_CITY + ":(" + search_string + "*) "
                        + "text" + Person.TXT_TEL1 + ":(" + search_string + "*) "
                        + "text" + Person.TXT_MOBILE + ":(" + search_string + "*) "
                        + "text" + Person.TXT_EMAIL + ":(" + search_string + "*) "
                        + "text" + Person.TXT_OTHER + ":(" + search_string + "*) "
                        + "text" + Person.TXT_PROFESSION + ":(" + search_string + "*) ";

                // Client-specific text fields of every account are added as further searchable
                // fields, each clause ending with a space.
                List<Account> allAccounts = AccountUtils.getAllAccounts(request);
                for (Account theAccount : allAccounts) {
                    List<ClientSpecificText> clientSpecificTexts = theAccount.getClientSpecificTexts(false);
                    if (!clientSpecificTexts.isEmpty()) {
                        for (ClientSpecificText clientSpecificText : clientSpecificTexts) {
                            int textField = clientSpecificText.getTextFieldNumber();
                            query += "text" + textField + ":(" + search_string + "*) ";
                        }
                    }
                }
                // Trimming drops the trailing space of the last clause before the group is closed.
                query = query.trim() + ")";
            }
            // Hits come ordered by headline and filtered by personVisiblePredicate when it is set.
            docs = SystemUtils.getDocuments(query, Document.Comparator.HEADLINE, personVisiblePredicate, documentService);
            for (TextDocument document : docs) {
                Person person = Person.fromDocument(document, request);
                // Persons whose user is inactive are dropped even when their document matched.
                if (person.getUser().isActive()) {
                    persons.add(person);
                }
            }
            // Replaces the headline order with last-name, first-name order.
            Collections.sort(persons, PersonComparator.LASTNAME_FIRSTNAME.nullsLast());

            if (null != account) { // status filtering per account is only needed when an account is given
                PersonStatusForAccountFilterPredicate personStatusForAccountFilterPredicate = null;

                // Both APPROVED_* statuses map to AccountStatus.APPROVED. DISAPPROVED and NEW map
                // to their own status, and any other status leaves the list unfiltered.
                if (Person.Status.APPROVED_AND_ACTIVE.equals(status) || Person.Status.APPROVED_AND_INACTIVE.equals(status)) {
                    personStatusForAccountFilterPredicate = new PersonStatusForAccountFilterPredicate(account, Person.AccountStatus.APPROVED, request);
                    debug += "<br/>Person.Status.APPROVED_X";
                } else if (Person.Status.DISAPPROVED.equals(status)) {
                    personStatusForAccountFilterPredicate = new PersonStatusForAccountFilterPredicate(account, Person.AccountStatus.DISAPPROVED, request);
                    debug += "<br/>Person.Status.DISAPPROVED";
                } else if (Person.Status.NEW.equals(status)) {
                    personStatusForAccountFilterPredicate = new PersonStatusForAccountFilterPredicate(account, Person.AccountStatus.NEW, request);
                    debug += "<br/>Person.Status.NEW";
                }

                if (null != personStatusForAccountFilterPredicate) {
                    // Filters persons in place, keeping only those with the chosen status on this
                    // account.
                    CollectionUtils.filter(persons, personStatusForAccountFilterPredicate);
                    debug += "<br/>CollectionUtils.filter(persons, personStatusForAccountFilterPredicate) ;";
                }
            }

        } catch (Exception e) {
            // On failure, persons keeps whatever was added before the exception and is still
            // returned.
            LOG.error("getPersons(\"" + search_string + "\", " + (null != status ? "Status." + status.toString() : "null") + ", " + (null != account ? account.getId() + "" : "null") + ", " + accountCatId + ")", e);
        }

        // Each + is preceded by <br/> so the query shows one clause per line, followed by the hit
        // count, whether the predicate was used, and the debug trail.
        request.getSession().setAttribute("PERSONNEL_REGISTER_QUERY", query.replace("+", "<br/>+") + "<hr/>docs: " + docs.size() + "<hr/>personVisiblePredicate: " + (null != personVisiblePredicate ? "AKTIV" : "null") + "<hr/>debug: " + debug);
        return persons;
    }

    /**
     * Sends one application mail per account the person belongs to, using that account's sender,
     * subject and two body parts. Does nothing when the person has no accounts.
     */
    public static void sendApplyMail(Person person, HttpServletRequest request) {

        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        MailService mailService = imcmsSystem.getMailService();

        List<Account> accounts = person.getPersonAccounts();

        if (null != accounts && !accounts.isEmpty()) {
            String un = person.getUser().getLoginName();
            // The password line is included only when the person holds a non-null password.
            String pw = person.getPassword();
            String name = person.getFirstname() + " " + person.getLastname();
            String phone = person.getTel1();
            String email = person.getEmail();

            for (Account account : accounts) {
                String mailBody = account.getApplyMailBody0()
                        + " \n"
                        + "------------------------------------------------------------ \n"
                        + "Användarnamn:  " + un + " \n"
                        + (null != pw ? "Lösenord:      " + pw + " \n" : "");

                if (!name.equals("")) {
                    mailBody += "Namn:               " + name + " \n";
                }
                if (!phone.equals("")) {
                    mailBody += "Telefon:            " + phone + " \n";
                }
                if (!email.equals("")) {
                    mailBody += "E-post:             " + email + " \n";
                }

                mailBody += "------------------------------------------------------------ \n"
                        + account.getApplyMailBody1();
                try {
                    // Addressed to the person, with a BCC to the account's sender address.
                    Mail mail = new Mail(account.getApplyMailFrom(), new String[]{person.getEmail()}, account.getApplyMailSubject(), mailBody);
                    mail.setBccAddresses(new String[]{account.getApplyMailFrom()});
                    mailService.sendMail(mail);
                } catch (Exception e) {
                    LOG.error("sendApplyMail(): the mail to " + person.getEmail() + " could not be sent", e);
                }

            }
        }
    }

    /**
     * Sends one approval mail per account left after filtering with
     * AccountVisibleFilterPredicate(false). The filter changes the caller's list in place, and
     * commons-collections leaves a null list untouched.
     */
    public static void sendApprovedMail(Person person, List<Account> approveMailAccounts, HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        MailService mailService = imcmsSystem.getMailService();
        CollectionUtils.filter(approveMailAccounts, new AccountVisibleFilterPredicate(false));

        if (null != approveMailAccounts && !approveMailAccounts.isEmpty()) {
            for (Account account : approveMailAccounts) {
                try {
                    // Person fields are read inside the try, so an error such as a missing user is
                    // logged per account instead of aborting the loop.
                    String un = person.getUser().getLoginName();
                    String name = person.getFirstname() + " " + person.getLastname();
                    String phone = person.getTel1();
                    String email = person.getEmail();

                    String mailBody = "\n"
                            + "------------------------------------------------------------ \n"
                            + "Användarnamn:  " + un + " \n";

                    if (!name.equals("")) {
                        mailBody += "Namn:               " + name + " \n";
                    }
                    if (!phone.equals("")) {
                        mailBody += "Telefon:            " + phone + " \n";
                    }
                    if (!email.equals("")) {
                        mailBody += "E-post:             " + email + " \n";
                    }
                    mailBody += "------------------------------------------------------------ \n";

                    // The account's approval text comes first, followed by the block of user
                    // details. The apply mail instead places the details between its two body
                    // parts.
                    Mail mail = new Mail(account.getApproveMailFrom(), new String[]{person.getEmail()}, account.getApproveMailSubject(), account.getApproveMailBody() + mailBody);
                    mail.setBccAddresses(new String[]{account.getApproveMailFrom()});
                    mailService.sendMail(mail);
                } catch (Exception e) {
                    // Loginname not set etc
                    LOG.error("sendApprovedMail(): the mail to " + person.getEmail() + " could not be sent", e);
                }
            }
        }
    }
}
