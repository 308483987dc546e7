package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.comparators.ImcmsUsersLastnameFirstnameComparator;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.CategoryType;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DatabaseService;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.Role;
import com.velrerio.imcms.api.TemplateService;
import com.velrerio.imcms.api.TextDocument;
import com.velrerio.imcms.api.User;
import com.velrerio.imcms.api.UserService;
import com.velrerio.imcms.mapping.CategoryMapper;
import com.velrerio.imcms.mapping.DocumentMapper;

import velrerio.server.Imcms;
import velrerio.server.document.CategoryDomainObject;
import velrerio.server.document.DocumentDomainObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class contain all utility methods that deals with accounts
 */
public class AccountUtils {

    private static final Logger LOG = Logger.getLogger(AccountUtils.class);


    /**
     * Returns a list with all published and active accounts
     *
     * @param request for getting system
     * @return a list with all accounts
     */
    @SuppressWarnings("unchecked")
    public static List<Account> getAllAccounts(HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

        DocumentService documentService = imcmsSystem.getDocumentService();
        List<Account> returnList = new ArrayList<Account>();

        // get all the accounts (approved text documents in the account main category)
        String query = "+status:" + Document.PublicationStatus.APPROVED + " "
                + "+doc_type_id:" + 2 + " "
                + "+category_id:" + getAccountMainCategory(documentService).getId();

        List<Document> accountDocs = SystemUtils.getDocuments(query, Document.Comparator.HEADLINE, null, documentService);
        // A null result from the search gives an empty list, not null.
        if (null != accountDocs) {
            for (Document doc : accountDocs) {
                TextDocument textDoc = (TextDocument) doc;
                // Being approved does not guarantee the document is published and active, so both
                // are checked again here before the account is built.
                if (textDoc.isPublished() && textDoc.isActive()) {
                    Account account = fromDocument(textDoc, request);
                    returnList.add(account);
                }
            }
        }

        return returnList;
    }


    /**
     * Returns the main category for accounts
     * This one is used to get the accounts.
     *
     * @param documentService to use
     * @return account main category
     */
    public static Category getAccountMainCategory(DocumentService documentService) {
        String catTypeName = SystemProperties.Prop.ACCOUNT_CATEGORY_TYPE_NAME.getString();
        String catName = SystemProperties.Prop.ACCOUNT_CATEGORY_NAME.getString();

        // Both the category type name and the category name come from SystemProperties. The main
        // category is what every account document carries and what getAllAccounts searches on.
        return documentService.getCategory(documentService.getCategoryType(catTypeName), catName);
    }


    /**
     * Returns the default account category imcms object.
     *
     * @param account          the current account
     * @param documentService  the Document service
     * @return the default category, or null if it could not be found
     */
    public static Category getDefaultAccountImcmsCategory(Account account, DocumentService documentService) {
        try {
            String catTypeName = SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString();
            // The default category is found by name, built as account id, then the splitter, then
            // the default name. This must match the name built in newDefaultAccountCategory and
            // getDefaultAccountCategory.
            String catName = account.getId() + AccountCategory.META_ID_CAT_NAME_SPLITTER + AccountCategory.DEFAULT_CATEGORY_NAME;
            return documentService.getCategory(documentService.getCategoryType(catTypeName), catName);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Get the default account category for an account.
     *
     * @param account          the account
     * @param documentService  to get imcms services
     * @return the default AccountCategory, or null on error
     */
    public static AccountCategory getDefaultAccountCategory(Account account, DocumentService documentService) {
        try {
            String catTypeName = SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString();
            String catName = account.getId() + AccountCategory.META_ID_CAT_NAME_SPLITTER + AccountCategory.DEFAULT_CATEGORY_NAME;
            return new AccountCategory(account, documentService.getCategory(documentService.getCategoryType(catTypeName), catName));
        } catch (Exception e) {
            LOG.error("getDefaultAccountCategory(" + (null != account ? account.getId() + "" : "null") + ")", e);
            return null;
        }
    }


    /**
     * Create a new default account category object
     *
     * @param account          the current account
     * @param documentService  the document service to be used
     * @return the new category
     */
    public static Category newDefaultAccountCategory(Account account, DocumentService documentService) {
        String catTypeName = SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString();
        String catName = account.getId() + AccountCategory.META_ID_CAT_NAME_SPLITTER + AccountCategory.DEFAULT_CATEGORY_NAME;
        // This only builds the Category object with the default name. Nothing is stored by this
        // method.
        return new Category(catName, documentService.getCategoryType(catTypeName));
    }


    /**
     * Save the account
     *
     * @param account account to save
     * @param isNew   true if new account and false if existing
     * @param request to get system
     * @return List of errors or empty list
     */
    public static List<Account.Error> save(Account account, boolean isNew, HttpServletRequest request) {
        List<Account.Error> errors = new ArrayList<Account.Error>();
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

        DocumentService documentService = imcmsSystem.getDocumentService();
        TemplateService templateService = imcmsSystem.getTemplateService();

        DatabaseService databaseService = imcmsSystem.getDatabaseService();
        // DBUtil wraps the same database service that is used for the status updates at the end of
        // save.
        DBUtil dbUtil = new DBUtil(databaseService);

        try {
            TextDocument accountDoc = account.getTextDoc();

            // Categories - BEGIN
            CategoryType catTypeAccountCats = documentService.getCategoryType(SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString());
            List<Category> accountCategories = account.getAccountCategoriesImcms();
            List<Category> accountCatsRemove = new ArrayList<Category>();

            Category[] arrCatsOld = accountDoc.getCategoriesOfType(catTypeAccountCats);
            Category defaultAccountCategory = getDefaultAccountImcmsCategory(account, documentService);
            // Old account categories are detached before the new list is attached. The default
            // category, matched by id, is the one exception and stays connected. Any old category
            // missing from the new list is queued for full deletion further down.
            for (Category oldCat : arrCatsOld) {
                if (null != defaultAccountCategory && oldCat.getId() == defaultAccountCategory.getId()) {
                    // Do not change anything here, this category should stay connected to the document
                } else {
                    // The check uses Category equality against the incoming list. A category still
                    // in the list is only detached here and then re-added below.
                    if (!accountCategories.contains(oldCat)) {
                        accountCatsRemove.add(oldCat);
                    }

                    accountDoc.removeCategory(oldCat);
                }
            }

            // Add all new connections
            if (null != accountCategories && accountCategories.size() > 0) {
                for (Category newCat : accountCategories) {
                    accountDoc.addCategory(newCat);
                }
            }

            // Remove categories that are no longer used,
            //    also from all documents that are connected to them
            if (null != accountCatsRemove && accountCatsRemove.size() > 0) {
                // Categories dropped from the account are deleted outright through the mappers,
                // not the document service. Every other document that uses them loses the
                // connection first, then the category row itself is removed.
                CategoryMapper categoryMapper = new CategoryMapper(Imcms.getServices().getDatabase());
                DocumentMapper documentMapper = Imcms.getServices().getDocumentMapper();

                for (Category removeCat : accountCatsRemove) {
                    CategoryDomainObject removeCatDO = categoryMapper.getCategoryById(removeCat.getId());
                    if (null != removeCatDO) {
                        String[] documentsOfOneCategory = categoryMapper.getAllDocumentsOfOneCategory(removeCatDO);
                        for (int i = 0; i < documentsOfOneCategory.length; i++) {
                            // The mapper returns document ids as strings, so each id is parsed
                            // before the document is loaded.
                            DocumentDomainObject documentDO = documentMapper.getDocument(Integer.parseInt(documentsOfOneCategory[i]));
                            categoryMapper.deleteOneCategoryFromDocument(documentDO, removeCatDO);
                        }
                        categoryMapper.deleteCategoryFromDb(removeCatDO);
                    }
                }
            }

            // Update the service category
            for (Category removeCat : documentService.getAllCategoriesOfType(documentService.getCategoryType("service"))) {
                accountDoc.removeCategory(removeCat);
            }
            accountDoc.addCategory(account.getServiceCategory());

            // Update the client category
            for (Category removeCat : documentService.getAllCategoriesOfType(documentService.getCategoryType("client"))) {
                accountDoc.removeCategory(removeCat);
            }
            accountDoc.addCategory(account.getClientCategory());

            // Categories - END

            // Make sure that document is published
            accountDoc.setPublicationStatus(Document.PublicationStatus.APPROVED);
            // Add main category
            accountDoc.addCategory(getAccountMainCategory(documentService));
            // Update template
            accountDoc.setTemplate(templateService.getTemplate(Account.TEMPLATE_NAME));

            accountDoc.setHeadline(account.getName());                                // Document headline (account name)
            // The numeric field ids here must match the ids read back in fromDocument. Changing
            // one on only one side loses that value on the next load.
            accountDoc.setHtmlTextField(Account.TXT_CODE, account.getCode());      // The code for the account
            accountDoc.setHtmlTextField(Account.TXT_CATEGORYHEADLINE, account.getCategoryHeadline());  // The headline for the person categories
            accountDoc.setHtmlTextField(Account.TXT_STATUS, account.getStatus().toString()); // The status

            // Message and mail fields
            accountDoc.setHtmlTextField(Account.TXT_ACCOUNTRESPONSIBLEEMAIL, account.getAccountResponsibleEmail());
            accountDoc.setHtmlTextField(Account.TXT_MESSAGETEXT1, account.getMessageText1());
            accountDoc.setHtmlTextField(Account.TXT_MESSAGERECEIVESUCCESS, account.getMessageReceiveSuccess());
            // Booleans are stored as the text "true" or "false" by string concatenation.
            // fromDocument parses them back from those strings.
            accountDoc.setHtmlTextField(Account.TXT_APPENDDATETIMETOMESSAGE, account.getAppendDateTimeToMessage() + "");
            accountDoc.setHtmlTextField(Account.TXT_APPENDNUMBERTOMESSAGE, account.getAppendNumberToMessage() + "");
            accountDoc.setHtmlTextField(Account.TXT_APPENDSTATUSESTOMESSAGE, account.getAppendStatusesToMessage() + "");
            accountDoc.setHtmlTextField(Account.TXT_APPLYMAILFROM, account.getApplyMailFrom());
            accountDoc.setHtmlTextField(Account.TXT_APPLYMAILSUBJECT, account.getApplyMailSubject());
            accountDoc.setHtmlTextField(Account.TXT_APPLYMAILBODY0, account.getApplyMailBody0());
            accountDoc.setHtmlTextField(Account.TXT_APPLYMAILBODY1, account.getApplyMailBody1());
            accountDoc.setHtmlTextField(Account.TXT_APPROVEMAILFROM, account.getApproveMailFrom());
            accountDoc.setHtmlTextField(Account.TXT_APPROVEMAILSUBJECT, account.getApproveMailSubject());
            accountDoc.setHtmlTextField(Account.TXT_APPROVEMAILBODY, account.getApproveMailBody());

            // Admin mail
            accountDoc.setHtmlTextField(Account.TXT_ADMINMAILADDRESS, account.getAdminMailAddress());
            accountDoc.setHtmlTextField(Account.TXT_ADMINMAILFROM, account.getAdminMailFrom());
            accountDoc.setHtmlTextField(Account.TXT_ADMINMAILSUBJECT, account.getAdminMailSubject());
            accountDoc.setHtmlTextField(Account.TXT_ADMINMAILBODY, account.getAdminMailBody());

            // Client specific fields
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICLABEL1, account.getClientSpecificLabel1());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICLABEL2, account.getClientSpecificLabel2());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICLABEL3, account.getClientSpecificLabel3());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICLABEL4, account.getClientSpecificLabel4());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICLABEL5, account.getClientSpecificLabel5());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICROWCOUNT1, account.getClientSpecificRowcount1());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICROWCOUNT2, account.getClientSpecificRowcount2());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICROWCOUNT3, account.getClientSpecificRowcount3());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICROWCOUNT4, account.getClientSpecificRowcount4());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICROWCOUNT5, account.getClientSpecificRowcount5());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICMANDATORY1, account.getClientSpecificMandatory1());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICMANDATORY2, account.getClientSpecificMandatory2());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICMANDATORY3, account.getClientSpecificMandatory3());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICMANDATORY4, account.getClientSpecificMandatory4());
            accountDoc.setHtmlTextField(Account.TXT_CLIENTSPECIFICMANDATORY5, account.getClientSpecificMandatory5());

            accountDoc.setHtmlTextField(Account.TXT_ALLOWFREETEXT, account.getAllowFreeText() + "");
            accountDoc.setHtmlTextField(Account.TXT_SHOWJOBTYPESETTING, account.getShowJobtypeSetting() + "");
            accountDoc.setHtmlTextField(Account.TXT_REGISTRATIONREQUIRED, account.getRegistrationRequired() + "");
            accountDoc.setHtmlTextField(Account.TXT_USEPREDEFINED, account.getUsePredefined() + "");
            accountDoc.setHtmlTextField(Account.TXT_ALLOWDESTINATIONS, account.getAllowDestinations() + "");
            accountDoc.setHtmlTextField(Account.TXT_ALLOWORIGINATOR, account.getAllowOriginator() + "");

            // Some help text
            accountDoc.setHtmlTextField(Account.TXT_HELPTEXT1, account.getHelpText1());
            accountDoc.setHtmlTextField(Account.TXT_HELPTEXT2, account.getHelpText2());
            accountDoc.setHtmlTextField(Account.TXT_HELPTEXT3, account.getHelpText3());

            if (account.getMessage1IsActive()) {
                accountDoc.setHtmlTextField(Account.TXT_MESSAGE1ISACTIVE, "true");
            } else {
                accountDoc.setHtmlTextField(Account.TXT_MESSAGE1ISACTIVE, "false");
            }

            if (account.getMessage2IsActive()) {
                accountDoc.setHtmlTextField(Account.TXT_MESSAGE2ISACTIVE, "true");
            } else {
                accountDoc.setHtmlTextField(Account.TXT_MESSAGE2ISACTIVE, "false");
            }

            // Save changes to the account document
            documentService.saveChanges(accountDoc);


            // Status that are directed into the account
            String[][] statuses = account.getInStatusList();
            String sql = "UPDATE _smsworkflow_status SET name=?, text=?, mark=?, color=?, code=?, message=? WHERE id=?";
            for (int i = 0; i < statuses.length; i++) {
                // Each status row is laid out as [0] id, [1] name, [2] code or message, [3] mark,
                // [4] color. A row whose columns 1 to 4 are all empty counts as cleared and is
                // deleted by id instead of updated. Every row must have at least five entries, or
                // the index throws and the whole save reports an error.
                if (statuses[i][1].equals("") && statuses[i][2].equals("") && statuses[i][3].equals("") && statuses[i][4].equals("")) {
                    // status has been cleared and should be deleted
                    dbUtil.sqlUpdateQuery("DELETE FROM _smsworkflow_status WHERE id=?", new String[]{statuses[i][0]});
                } else {
                    // For statuses directed into the account, column 2 goes to the code column and
                    // the message column is blanked.
                    dbUtil.sqlUpdateQuery(sql, new String[]{statuses[i][1], statuses[i][1], statuses[i][3], statuses[i][4], statuses[i][2], "", statuses[i][0]});
                }
            }

            // Status that are directed out from the account
            statuses = account.getOutStatusList();
            sql = "UPDATE _smsworkflow_status SET name=?, text=?, mark=?, color=?, code=?, message=? WHERE id=?";
            for (int i = 0; i < statuses.length; i++) {
                if (statuses[i][1].equals("") && statuses[i][2].equals("") && statuses[i][3].equals("") && statuses[i][4].equals("")) {
                    // status has been cleared and should be deleted
                    dbUtil.sqlUpdateQuery("DELETE FROM _smsworkflow_status WHERE id=?", new String[]{statuses[i][0]});
                } else {
                    // For statuses directed out from the account, column 2 goes to the message
                    // column and the code column is blanked. This mirrors the in-status loop, so a
                    // status is never given both a code and a message here.
                    dbUtil.sqlUpdateQuery(sql, new String[]{statuses[i][1], statuses[i][1], statuses[i][3], statuses[i][4], "", statuses[i][2], statuses[i][0]});
                }
            }

        } catch (Exception e) {
            // Any exception in the save turns into a single error: "could not be created" when
            // isNew is set, otherwise "could not be saved". An empty list means success.
            LOG.error("AccountUtils.save() ERROR:\n" + SystemUtils.getException(e, StringUtils.EMPTY, false));
            errors.add(isNew ? Account.Error.COULD_NOT_BE_CREATED : Account.Error.COULD_NOT_BE_SAVED);
        }

        return errors;
    }


    /**
     * Return a Account-object
     *
     * @param accountDoc theDocument with all data
     * @param request    to get system
     * @return the Account-object, never null
     */
    @SuppressWarnings("unchecked")
    public static Account fromDocument(TextDocument accountDoc, HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();


        Account account = new Account(accountDoc);


        // Get connected account categories - BEGIN
        // Connected categories to the account
        List<Category> accountCategoriesImcms = new ArrayList<Category>();
        // Get all the categories from the document
        CategoryType catTypeAccountCats = documentService.getCategoryType(SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString());
        Category[] arrCats = accountDoc.getCategoriesOfType(catTypeAccountCats);
        // Only categories that pass AccountCategoriesFilterPredicate for this account id are kept.
        // They are then sorted with AccountCategoryNameComparator before being wrapped as
        // AccountCategory objects.
        if (null != arrCats && arrCats.length > 0) {
            // Add all the categories to the return list
            accountCategoriesImcms.addAll(Arrays.asList(arrCats));
            // Remove all categories that does not have the expected format
            CollectionUtils.filter(accountCategoriesImcms, new AccountCategoriesFilterPredicate(account.getId()));
            // Sort the list
            Collections.sort(accountCategoriesImcms, new AccountCategoryNameComparator(account.getId()));
        }
        // Add the list with categories to the return object
        account.setAccountCategoriesImcms(accountCategoriesImcms);

        // Convert the categories to AccountCategories
        List<AccountCategory> accountCategories = new ArrayList<AccountCategory>();
        for (Category imcmsCat : accountCategoriesImcms) {
            AccountCategory accountCategory = new AccountCategory(account, imcmsCat);
            accountCategories.add(accountCategory);
        }
        // Get connected account categories - END

        try {
            // An empty or unrecognised status text makes valueOf throw, and the account falls back
            // to ACTIVE.
            account.setStatus(Account.Status.valueOf(accountDoc.getTextField(Account.TXT_STATUS).getHtmlFormattedText()));
        } catch (Exception se) {
            account.setStatus(Account.Status.ACTIVE);
        }

        try {
            // Only the first category of each type is used. A document with no category of that
            // type throws on [0], and the exception is swallowed, so the category stays unset.
            account.setServiceCategory(accountDoc.getCategoriesOfType(documentService.getCategoryType("service"))[0]);
            account.setClientCategory(accountDoc.getCategoriesOfType(documentService.getCategoryType("client"))[0]);
        } catch (Exception e) {
            // Nothing to do here
        }

        // The code is upper-cased on read, so "abc" stored in the field loads as "ABC".
        account.setCode(accountDoc.getTextField(Account.TXT_CODE).getHtmlFormattedText().toUpperCase());  // The code for the account
        account.setCategoryHeadline(accountDoc.getTextField(Account.TXT_CATEGORYHEADLINE).getHtmlFormattedText());  // headline for the person categories
        account.setAccountCategories(accountCategories);

        // Message and mail fields
        account.setAccountResponsibleEmail(accountDoc.getTextField(Account.TXT_ACCOUNTRESPONSIBLEEMAIL).getHtmlFormattedText());
        account.setMessageText1(accountDoc.getTextField(Account.TXT_MESSAGETEXT1).getHtmlFormattedText());
        account.setMessageReceiveSuccess(accountDoc.getTextField(Account.TXT_MESSAGERECEIVESUCCESS).getHtmlFormattedText());
        // Fields read with !"false".equals default to true when empty or unset, so only an
        // explicit "false" turns them off.
        account.setAppendDateTimeToMessage(!"false".equals(accountDoc.getTextField(Account.TXT_APPENDDATETIMETOMESSAGE).getHtmlFormattedText()));
        account.setAppendNumberToMessage(!"false".equals(accountDoc.getTextField(Account.TXT_APPENDNUMBERTOMESSAGE).getHtmlFormattedText()));
        account.setAppendStatusesToMessage(!"false".equals(accountDoc.getTextField(Account.TXT_APPENDSTATUSESTOMESSAGE).getHtmlFormattedText()));
        account.setApplyMailFrom(accountDoc.getTextField(Account.TXT_APPLYMAILFROM).getHtmlFormattedText());
        account.setApplyMailSubject(accountDoc.getTextField(Account.TXT_APPLYMAILSUBJECT).getHtmlFormattedText());
        account.setApplyMailBody0(accountDoc.getTextField(Account.TXT_APPLYMAILBODY0).getHtmlFormattedText());
        account.setApplyMailBody1(accountDoc.getTextField(Account.TXT_APPLYMAILBODY1).getHtmlFormattedText());
        account.setApproveMailFrom(accountDoc.getTextField(Account.TXT_APPROVEMAILFROM).getHtmlFormattedText());
        account.setApproveMailSubject(accountDoc.getTextField(Account.TXT_APPROVEMAILSUBJECT).getHtmlFormattedText());
        account.setApproveMailBody(accountDoc.getTextField(Account.TXT_APPROVEMAILBODY).getHtmlFormattedText());

        // Admin mail
        account.setAdminMailAddress(accountDoc.getTextField(Account.TXT_ADMINMAILADDRESS).getHtmlFormattedText());
        account.setAdminMailFrom(accountDoc.getTextField(Account.TXT_ADMINMAILFROM).getHtmlFormattedText());
        account.setAdminMailSubject(accountDoc.getTextField(Account.TXT_ADMINMAILSUBJECT).getHtmlFormattedText());
        account.setAdminMailBody(accountDoc.getTextField(Account.TXT_ADMINMAILBODY).getHtmlFormattedText());

        // Client specific fields
        account.setClientSpecificLabel1(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICLABEL1).getHtmlFormattedText());
        account.setClientSpecificLabel2(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICLABEL2).getHtmlFormattedText());
        account.setClientSpecificLabel3(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICLABEL3).getHtmlFormattedText());
        account.setClientSpecificLabel4(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICLABEL4).getHtmlFormattedText());
        account.setClientSpecificLabel5(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICLABEL5).getHtmlFormattedText());
        account.setClientSpecificRowcount1(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICROWCOUNT1).getHtmlFormattedText());
        account.setClientSpecificRowcount2(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICROWCOUNT2).getHtmlFormattedText());
        account.setClientSpecificRowcount3(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICROWCOUNT3).getHtmlFormattedText());
        account.setClientSpecificRowcount4(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICROWCOUNT4).getHtmlFormattedText());
        account.setClientSpecificRowcount5(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICROWCOUNT5).getHtmlFormattedText());
        account.setClientSpecificMandatory1(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICMANDATORY1).getHtmlFormattedText());
        account.setClientSpecificMandatory2(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICMANDATORY2).getHtmlFormattedText());
        account.setClientSpecificMandatory3(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICMANDATORY3).getHtmlFormattedText());
        account.setClientSpecificMandatory4(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICMANDATORY4).getHtmlFormattedText());
        account.setClientSpecificMandatory5(accountDoc.getTextField(Account.TXT_CLIENTSPECIFICMANDATORY5).getHtmlFormattedText());

        account.setAllowFreeText(!"false".equals(accountDoc.getTextField(Account.TXT_ALLOWFREETEXT).getHtmlFormattedText()));
        account.setShowJobtypeSetting(!"false".equals(accountDoc.getTextField(Account.TXT_SHOWJOBTYPESETTING).getHtmlFormattedText()));
        account.setRegistrationRequired(!"false".equals(accountDoc.getTextField(Account.TXT_REGISTRATIONREQUIRED).getHtmlFormattedText()));
        account.setUsePredefined(!"false".equals(accountDoc.getTextField(Account.TXT_USEPREDEFINED).getHtmlFormattedText()));
        // These two use "true".equals instead, so they default to false when the field is empty or
        // unset.
        account.setAllowDestinations("true".equals(accountDoc.getTextField(Account.TXT_ALLOWDESTINATIONS).getHtmlFormattedText()));
        account.setAllowOriginator("true".equals(accountDoc.getTextField(Account.TXT_ALLOWORIGINATOR).getHtmlFormattedText()));

        // Some help text
        account.setHelpText1(accountDoc.getTextField(Account.TXT_HELPTEXT1).getHtmlFormattedText());
        account.setHelpText2(accountDoc.getTextField(Account.TXT_HELPTEXT2).getHtmlFormattedText());
        account.setHelpText3(accountDoc.getTextField(Account.TXT_HELPTEXT3).getHtmlFormattedText());

        // Is message one and two active?
        if (accountDoc.getTextField(Account.TXT_MESSAGE1ISACTIVE).getHtmlFormattedText().equals("true")) {
            account.setMessage1IsActive(true);
        } else {
            account.setMessage1IsActive(false);
        }
        if (accountDoc.getTextField(Account.TXT_MESSAGE2ISACTIVE).getHtmlFormattedText().equals("true")) {
            account.setMessage2IsActive(true);
        } else {
            account.setMessage2IsActive(false);
        }


        return account;
    }


    /**
     * Get a complete list of accounts to present to the administrators.
     * Superadmin, kund_admin and service_admin_smsworkflow gets all account.
     * All other gets only the ones they are administrator for
     *
     * @param theUser ImCMS user
     * @param request to get system
     * @return List of accounts
     */
    public static List<Account> getAccountsForAdministrators(User theUser, HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();

        Role clientAdminRole = userService.getRole("kund_admin");
        Role serviceAdminRole = userService.getRole("service_admin_smsworkflow");

        // Super admins and holders of either role see every account. Everyone else sees only the
        // accounts linked to their user id in the rights table.
        if (theUser.isSuperAdmin() || theUser.hasRole(clientAdminRole) || theUser.hasRole(serviceAdminRole)) {
            // Get all accounts
            return getAllAccounts(request);
        } else {
            List<Account> returnList = new ArrayList<Account>();

            try {
                DocumentService documentService = imcmsSystem.getDocumentService();
                DatabaseService databaseService = imcmsSystem.getDatabaseService();

                Connection connection = null;
                PreparedStatement preparedStatement = null;
                ResultSet resultSet = null;

                try {
                    connection = databaseService.getConnection();

                    // Get all the id's of the accounts
                    preparedStatement = connection.prepareStatement("SELECT DISTINCT account_id FROM _smsworkflow_account_rights WHERE user_id = ?");
                    preparedStatement.setInt(1, theUser.getId());
                    resultSet = preparedStatement.executeQuery();

                    while (resultSet.next()) {
                        // Accounts that are deleted, or no longer published or active, are left out
                        // even when the rights row still exists.
                        TextDocument textDoc = documentService.getTextDocument(resultSet.getInt(1));
                        if (null != textDoc && textDoc.isPublished() && textDoc.isActive()) {
                            Account account = fromDocument(textDoc, request);
                            returnList.add(account);
                        }
                    }
                } catch (Exception ex) {
                    LOG.debug("AccountUtils.getAccountsForAdministrators() ERROR 1: " + ex.getMessage());
                } finally {
                    try {
                        if (null != resultSet) {
                            resultSet.close();
                        }

                        if (null != preparedStatement) {
                            preparedStatement.close();
                        }

                        if (null != connection) {
                            connection.close();
                        }
                    } catch (Exception e) {
                        // Nothing to do here
                    }
                }
            } catch (Exception e) {
                LOG.debug("AccountUtils.getAccountsForAdministrators() ERROR 2: " + e.getMessage());
            }

            return returnList;
        }
    }


    /**
     * Gets a list of all users that should be able to administrate a account.
     * This list contains all active ImCMS users that are not persons
     *
     * @param request to get system
     * @return list of users
     */
    public static List<User> getAllImcmsUsersNotPersonnel(HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        UserService userService = imcmsSystem.getUserService();

        Role rolePerson = Person.getRolePerson(request);
        Role rolePersonVisible = Person.getRolePersonVisible(request);
        Role rolePersonApproved = Person.getRolePersonApprovedAndVisible(request);
        List<User> imcmsUsers = Arrays.asList(userService.getAllUsers());
        List<User> allImcmsUsersNotPersonnel = new ArrayList<User>();

        for (User imcmsUser : imcmsUsers) {
            String fullName = (imcmsUser.getLastName() + " " + imcmsUser.getFirstName()).trim();
            boolean hasOwnPage = false;
            if (null != imcmsUser.getOtherPhone()) {
                // A user whose other-phone field holds 4 to 6 digits only, such as "12345", counts
                // as having an own page and is left out.
                hasOwnPage = imcmsUser.getOtherPhone().matches("^\\d{4,6}$");
            }
            // A user is kept only if active, not the default user, without an own page, with a
            // non-blank name and without any of the three person roles. A role that does not exist
            // (null) is not used to exclude anyone.
            if ((imcmsUser.isActive() && !imcmsUser.isDefaultUser() && !hasOwnPage && !"".equals(fullName))
                    && (null == rolePerson || !imcmsUser.hasRole(rolePerson))
                    && (null == rolePersonVisible || !imcmsUser.hasRole(rolePersonVisible))
                    && (null == rolePersonApproved || !imcmsUser.hasRole(rolePersonApproved))) {
                // This user is not personal and is active
                allImcmsUsersNotPersonnel.add(imcmsUser);
            }
        }

        // Sort list
        Collections.sort(allImcmsUsersNotPersonnel, new ImcmsUsersLastnameFirstnameComparator());

        return allImcmsUsersNotPersonnel;
    }


    /**
     * Returns a list of all administrators for the account
     *
     * @param account account to get admins
     * @param request to get system
     * @return a list of ImcmsUser
     */
    public static List<User> getAdministratorsForAccount(Account account, HttpServletRequest request) {
        List<User> returnList = new ArrayList<User>();

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
            UserService userService = imcmsSystem.getUserService();

            DatabaseService databaseService = imcmsSystem.getDatabaseService();

            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;

            try {
                connection = databaseService.getConnection();

                // Get all the id's of the persons
                preparedStatement = connection.prepareStatement("SELECT DISTINCT user_id FROM _smsworkflow_account_rights WHERE account_id = ?");
                preparedStatement.setInt(1, account.getId());
                resultSet = preparedStatement.executeQuery();

                // DISTINCT keeps a user who was added twice from showing up twice in the result.
                while (resultSet.next()) {
                    returnList.add(userService.getUser(resultSet.getInt(1)));
                }

                // Sort the list
                if (!returnList.isEmpty()) {
                    Collections.sort(returnList, new ImcmsUsersLastnameFirstnameComparator());
                }
            } catch (Exception ex) {
                LOG.debug("AccountUtils.getAdministratorsForAccount() ERROR 1: " + ex.getMessage());
            } finally {
                try {
                    if (null != resultSet) {
                        resultSet.close();
                    }

                    if (null != preparedStatement) {
                        preparedStatement.close();
                    }

                    if (null != connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        } catch (Exception e) {
            LOG.debug("AccountUtils.getAdministratorsForAccount() ERROR 2: " + e.getMessage());
        }

        return returnList;
    }


    /**
     * Lägg till ImCMS-konton som administratörer till ett konto
     *
     * @param accountId  id of the account to add persons to
     * @param userIds    array of user ids
     * @param request    to get the system
     */
    public static void addAdminUsersToAccount(int accountId, String[] userIds, HttpServletRequest request) {
        // A null or empty id array does nothing, and no connection is opened.
        if (null == userIds || userIds.length == 0) {
            return;
        }

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

            DatabaseService databaseService = imcmsSystem.getDatabaseService();

            Connection connection = null;
            PreparedStatement preparedStatement = null;

            try {
                connection = databaseService.getConnection();

                for (String userId : userIds) {
                    // StringUtils.isNumeric returns true for an empty string, so the explicit
                    // empty check is what keeps parseInt from throwing on "". Values that are not
                    // numeric are skipped silently.
                    if (!"".equals(userId) && StringUtils.isNumeric(userId)) {
                        // Should always be a parseable integer
                        preparedStatement = connection.prepareStatement("INSERT INTO _smsworkflow_account_rights (account_id, user_id) VALUES (?, ?)");
                        preparedStatement.setInt(1, accountId);
                        preparedStatement.setInt(2, Integer.parseInt(userId));
                        preparedStatement.executeUpdate();
                        preparedStatement.close();
                    }
                }
            } catch (Exception ex) {
                LOG.error("AccountUtils.addAdminUsersToAccount() ERROR 1: " + ex.getMessage());
            } finally {
                try {
                    if (null != preparedStatement) {
                        preparedStatement.close();
                    }

                    if (null != connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        } catch (Exception e) {
            LOG.error("AccountUtils.addAdminUsersToAccount() ERROR 2: " + e.getMessage());
        }
    }


    /**
     * Remove Imcms-users as administrators of the account
     *
     * @param accountId id of the account to remove persones from
     * @param userIds   array with person id's tha should be removed
     * @param request   to get the system
     */
    public static void removeAdminUsersFromAccount(int accountId, String[] userIds, HttpServletRequest request) {
        if (null == userIds || userIds.length == 0) {
            return;
        }

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

            DatabaseService databaseService = imcmsSystem.getDatabaseService();

            Connection connection = null;
            PreparedStatement preparedStatement = null;

            try {
                connection = databaseService.getConnection();

                for (String userId : userIds) {
                    // Ids that are empty or not numeric are skipped. Each pair is deleted with its
                    // own statement, one per id.
                    if (!"".equals(userId) && StringUtils.isNumeric(userId)) {
                        // Should always be a parseable integer
                        preparedStatement = connection.prepareStatement("DELETE FROM _smsworkflow_account_rights WHERE account_id = ? AND user_id = ?");
                        preparedStatement.setInt(1, accountId);
                        preparedStatement.setInt(2, Integer.parseInt(userId));
                        preparedStatement.executeUpdate();
                        preparedStatement.close();
                    }
                }
            } catch (Exception ex) {
                LOG.error("AccountUtils.removeAdminUsersFromAccount() ERROR 1: " + ex.getMessage());
            } finally {
                try {
                    if (null != preparedStatement) {
                        preparedStatement.close();
                    }

                    if (null != connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        } catch (Exception e) {
            LOG.error("AccountUtils.removeAdminUsersFromAccount() ERROR 2: " + e.getMessage());
        }
    }


    /**
     * Returns a list of all messeangers for the account
     *
     * @param account account to get messeangers
     * @param request to get system
     * @return a list of ImcmsUser
     */
    public static List<User> getMessengersForAccount(Account account, HttpServletRequest request) {
        List<User> returnList = new ArrayList<User>();

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
            UserService userService = imcmsSystem.getUserService();

            DatabaseService databaseService = imcmsSystem.getDatabaseService();

            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;

            try {
                connection = databaseService.getConnection();

                // Get all the id's of the persons
                preparedStatement = connection.prepareStatement("SELECT DISTINCT user_id FROM _smsworkflow_account_messengers WHERE account_id = ?");
                preparedStatement.setInt(1, account.getId());
                resultSet = preparedStatement.executeQuery();

                while (resultSet.next()) {
                    returnList.add(userService.getUser(resultSet.getInt(1)));
                }

                // Sort the list
                if (!returnList.isEmpty()) {
                    Collections.sort(returnList, new ImcmsUsersLastnameFirstnameComparator());
                }
            } catch (Exception ex) {
                LOG.debug("AccountUtils.getMessengersForAccount() ERROR 1: " + ex.getMessage());
            } finally {
                try {
                    if (null != resultSet) {
                        resultSet.close();
                    }

                    if (null != preparedStatement) {
                        preparedStatement.close();
                    }

                    if (null != connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        } catch (Exception e) {
            LOG.debug("AccountUtils.getMessengersForAccount() ERROR 2: " + e.getMessage());
        }

        return returnList;
    }


    /**
     * Lägg till ImCMS-konton som messeangers till ett konto
     *
     * @param accountId  id of the account to add persons to
     * @param userIds    array of user ids
     * @param request    to get the system
     */
    public static void addMessengerUsersToAccount(int accountId, String[] userIds, HttpServletRequest request) {
        if (null == userIds || userIds.length == 0) {
            return;
        }

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

            DatabaseService databaseService = imcmsSystem.getDatabaseService();

            Connection connection = null;
            PreparedStatement preparedStatement = null;

            try {
                connection = databaseService.getConnection();

                for (String userId : userIds) {
                    if (!"".equals(userId) && StringUtils.isNumeric(userId)) {
                        // Should always be a parseable integer
                        preparedStatement = connection.prepareStatement("INSERT INTO _smsworkflow_account_messengers (account_id, user_id) VALUES (?, ?)");
                        preparedStatement.setInt(1, accountId);
                        preparedStatement.setInt(2, Integer.parseInt(userId));
                        preparedStatement.executeUpdate();
                        preparedStatement.close();
                    }
                }
            } catch (Exception ex) {
                LOG.error("AccountUtils.addMessengerUsersToAccount() ERROR 1: " + ex.getMessage());
            } finally {
                try {
                    if (null != preparedStatement) {
                        preparedStatement.close();
                    }

                    if (null != connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        } catch (Exception e) {
            LOG.error("AccountUtils.addMessengerUsersToAccount() ERROR 2: " + e.getMessage());
        }
    }


    /**
     * Remove Imcms-users as messengers of the account
     *
     * @param accountId id of the account to remove persones from
     * @param userIds   array with person id's tha should be removed
     * @param request   to get the system
     */
    public static void removeMessengerUsersFromAccount(int accountId, String[] userIds, HttpServletRequest request) {
        if (null == userIds || userIds.length == 0) {
            return;
        }

        try {
            ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

            DatabaseService databaseService = imcmsSystem.getDatabaseService();

            Connection connection = null;
            PreparedStatement preparedStatement = null;

            try {
                connection = databaseService.getConnection();

                for (String userId : userIds) {
                    if (!"".equals(userId) && StringUtils.isNumeric(userId)) {
                        // Should always be a parseable integer
                        preparedStatement = connection.prepareStatement("DELETE FROM _smsworkflow_account_messengers WHERE account_id = ? AND user_id = ?");
                        preparedStatement.setInt(1, accountId);
                        preparedStatement.setInt(2, Integer.parseInt(userId));
                        preparedStatement.executeUpdate();
                        preparedStatement.close();
                    }
                }
            } catch (Exception ex) {
                LOG.error("AccountUtils.removeMessengerUsersFromAccount() ERROR 1: " + ex.getMessage());
            } finally {
                try {
                    if (null != preparedStatement) {
                        preparedStatement.close();
                    }

                    if (null != connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        } catch (Exception e) {
            LOG.error("AccountUtils.removeMessengerUsersFromAccount() ERROR 2: " + e.getMessage());
        }
    }


    /**
     * Checks that the the mobile number is accosiated with on of the account messengers
     *
     * @param mobilePhone mobile phone number to look for
     * @param account     account ti check against
     * @param request     to get system
     * @return true or false
     */
    public static boolean isMessengerForAccount(String mobilePhone, Account account, HttpServletRequest request) {
        List<User> users = getMessengersForAccount(account, request);

        // Both sides are normalised with getMobileNumberFromString, so formatting differences in
        // the numbers do not affect the match.
        mobilePhone = SystemUtils.getMobileNumberFromString(mobilePhone);

        if (null != users && !users.isEmpty()) {
            for (User user : users) {
                String mobile = SystemUtils.getMobileNumberFromString(user.getMobilePhone());

                // When a messenger has no usable mobile number, the login name is tried as the
                // number instead.
                if ("".equals(mobile)) {
                    mobile = SystemUtils.getMobileNumberFromString(user.getLoginName());
                }

                if (mobilePhone.equals(mobile)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Check if an account exists in the list
     *
     * @param account         account to get
     * @param personsAccounts list of accounts to test against
     * @return account from list or null is not found
     */
    public static Account getPersonAccountFromList(Account account, List<Account> personsAccounts) {
        // This returns the instance held in the list, not the argument, so the caller gets that
        // list entry's own state. Matching relies on Account.equals.
        if (personsAccounts.contains(account)) {
            for (Account personsAccount : personsAccounts) {
                if (account.equals(personsAccount)) {
                    return personsAccount;
                }
            }
        }

        return null;
    }


    /**
     * Returns a string that informs the user of all status that are possible to set for the account
     *
     * @param account accoun that the person belongs to
     * @param request to get system
     * @return answer string to send as message
     */
    public static String getStatuses(Account account, HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DatabaseService databaseService = imcmsSystem.getDatabaseService();

        String prefix = "";
        String returnString = "";
        try {
            // The prefix is the first comma-separated value of text field 10101 on the client
            // document. That document is named after the account's first client category. Any
            // failure along the way leaves the prefix empty.
            String client = account.getTextDoc().getCategoriesOfType(imcmsSystem.getDocumentService().getCategoryType("client"))[0].getName();
            TextDocument clientDoc = imcmsSystem.getDocumentService().getTextDocument(client);
            prefix = clientDoc.getTextField(10101).getText().split(",")[0];
        } catch (Exception e) {
            prefix = "";
        }
        try {
            DBUtil dbUtil = new DBUtil(databaseService);

            // Only group 2 statuses for this account are listed, highest sort_key first.
            String sql = "SELECT * FROM _smsworkflow_status WHERE meta_id=? AND `group`=? ORDER by sort_key DESC";
            String[][] statuses = dbUtil.sqlQueryMulti(sql, new String[]{"" + account.getId(), "2"});

            for (String[] status : statuses) {
                // Columns are taken by position from SELECT *, so status[2] and status[5] depend
                // on the table's column order. Each status adds two lines, the second being the
                // prefix, the account code and status[5] separated by spaces.
                returnString += "Om " + status[2] + " skriv\n" + prefix + " " + account.getCode() + " " + status[5] + "\n";
            }
        } catch (Exception e) {
            // Nothing to do here
        }

        return returnString;
    }
}
