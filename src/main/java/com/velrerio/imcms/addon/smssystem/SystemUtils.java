package com.velrerio.imcms.addon.smssystem;

import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountMapper;
import com.velrerio.imcms.addon.smssystem.filters.PersonVisiblePredicate;
import com.velrerio.imcms.addon.smssystem.job.Job;
import com.velrerio.imcms.addon.smssystem.job.JobMapper;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.LuceneParsedQuery;
import com.velrerio.imcms.api.SearchQuery;
import com.velrerio.imcms.api.TextDocument;

import velrerio.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for the SMS add-on; the class holds no state and cannot be instantiated.
 */
public class SystemUtils {
    /**
     * Template name.
     */
    public static final String TEMPLATE_NAME = SystemProperties.Prop.SYSTEM_TEMPLATE_NAME.getString();

    /**
     * Alias of the root page.
     */
    public static final String STARTPAGE_ALIAS = SystemProperties.Prop.SYSTEM_ALIAS_START.getString();

    /**
     * Color enumerator class<br/>
     * <br/>
     * A few colors with swedish and english names.
     *
     */
    public enum Color {
        /**
         * The Swedish names are HTML entities so they can be written straight into a page, e.g.
         * BLUE gives "Bl&aring;".
         */
        BLACK("Svart"), BLUE("Bl&aring;"), GREEN("Gr&ouml;n"), RED("R&ouml;d");

        /**
         * Constructor with parameter.
         *
         * @param sNameSwe Swedish name of the color.
         */
        private Color(String sNameSwe) {
            this.nameSwe = sNameSwe;
        }

        private final String nameSwe;

        public String getNameSwe() {
            return this.nameSwe;
        }

        /**
         * The English name is the constant name in lower case, e.g. BLUE gives "blue".
         */
        public String getNameEng() {
            return this.name().toLowerCase();
        }
    }

    /**
     * Constructor.
     */
    private SystemUtils() {
    }

    /**
     * Gets integer GET or POST request parameter.
     *
     * @param param       Variable name.
     * @param defaultVal  Default value.
     * @param req         Current request.
     * @return Parameter value or default value.
     */
    public static int getIntRequestParameter(String param, int defaultVal, HttpServletRequest req) {
        // isNumeric rejects signs, so a negative value falls back to the default.
        if (null != req.getParameter(param) && StringUtils.isNumeric(req.getParameter(param))) {
            // A digit string too long for an int passes isNumeric but fails parseInt, e.g.
            // "99999999999"; that case also returns the default.
            try {
                return Integer.parseInt(req.getParameter(param));
            } catch (Exception ex) {
                return defaultVal;
            }
        }
        return defaultVal;
    }

    /**
     * Gets an array of all integer values for parameter.<br/>
     * <br/>
     * Extracts all integer values for a given parameter or returns an empty
     * array<br/>
     * On error.
     *
     * @param param   Variable name.
     * @param req     Current request.
     * @return Array of integers for the current parameter or an empty array.
     */
    public static int[] getIntRequestParameterValues(String param, HttpServletRequest req) {
        // If conversion throws on any entry, the whole result is an empty array, never a partial
        // one.
        if (null != req.getParameterValues(param)) {
            String[] arrStrings = Utility.getParameterValues(req, param);
            try {
                return Utility.convertStringArrayToIntArray(arrStrings);
            } catch (Exception ex) {
                // Return empty array.
            }
        }
        return new int[0];
    }

    /**
     * Checks if a document has one of the given categories or not.
     */
    public static boolean hasOneOfCategories(Document doc, List<String> catNames) {
        try {
            // Names must match exactly and are case-sensitive, since List.contains uses equals.
            // Any exception counts as no match.
            for (Category cat : doc.getCategories()) {
                if (catNames.contains(cat.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Uses ImCMS built in lucene to fetch a list of documents.<br/>
     * <br/>
     * Removes the ones which are unwanted by the predicate and sorts the list
     * with the comparator.
     *
     * @param query
     *          Query you intend to send to lucene.
     * @param comp
     *          How to sort data.
     * @param filterPredicate
     *          How to filter data.
     * @param documentService
     *          ImCMS DocumentService.
     * @return Filtered and sorted list of documents, or an empty list on error.
     */
    @SuppressWarnings("unchecked")
    public static List getDocuments(String query, Comparator comp, org.apache.commons.collections.Predicate filterPredicate,
            DocumentService documentService) {
        try {
            SearchQuery sq = new LuceneParsedQuery(query);
            // Filtering and sorting change the list in place, so they run on this copy and the
            // service's own result is left untouched.
            List documents = new ArrayList(documentService.getDocuments(sq));
            if (null != filterPredicate) {
                // The filter runs before the sort, so only the kept documents are sorted.
                CollectionUtils.filter(documents, filterPredicate);
            }
            if (null != comp) {
                Collections.sort(documents, comp);
            }
            return documents;
        } catch (Exception ex) {
            System.out.print(ex.toString());
            // The shared empty list is immutable; callers must not add to what this returns on
            // error.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Returns a nice string for an exception.<br/>
     * <br/>
     * The actual error message plus a stack trace.
     *
     * @param e
     *          Exception.
     * @param errorType
     *          Text for the exception, a short message about it.
     * @param hideMe
     *          Sets if this should be visible or a comment in the HTML source
     *          code.
     * @return String representation of the exception object.
     */
    public static String getException(Exception e, String errorType, boolean hideMe) {
        String ret = "";

        // A null or empty label becomes "ExceptionError".
        if (errorType == null || "".equalsIgnoreCase(errorType)) {
            errorType = "ExceptionError";
        }

        // With hideMe the text sits inside an HTML comment, so it shows only in the page source;
        // otherwise it is shown in a pre block.
        ret += ((hideMe) ? "<!--" + "\n" : "<pre>");
        ret += errorType + ": " + e.getMessage() + "\n";
        ret += "StackTrace:" + "\n";
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            ret += stackTrace[i] + "\n";
        }
        ret += (hideMe) ? "-->" : "</pre>";
        return ret;
    }

    /**
     * Converts a number of bytes to a string in the simplified byte,
     * kilobyte, megabyte format for images.<br/>
     * <br/>
     * Converts either to bytes, kilobytes or megabytes, with one decimal.
     *
     * @param size
     *          File size in bytes.
     * @return String.
     */
    public static String getSimpleImageSize(long size) {
        // Below 1024 the plain byte count is kept, e.g. 500 gives "500&nbsp;b".
        String sSize = size + "&nbsp;b";
        try {
            // Calculates and formats the image size.
            double dFileSize = size;
            DecimalFormat df = new DecimalFormat("#.0");
            // With one decimal, 1536 gives "1.5&nbsp;kB" and 1048576 gives "1.0&nbsp;MB".
            if (dFileSize >= (1024 * 1024)) {
                dFileSize = dFileSize / (1024 * 1024);
                sSize = df.format(dFileSize);
                // A locale may use a comma as the decimal separator; it is turned into a point.
                sSize = sSize.replaceAll(",", ".") + "&nbsp;MB";
            } else if (dFileSize >= 1024) {
                dFileSize = dFileSize / 1024;
                sSize = df.format(dFileSize);
                sSize = sSize.replaceAll(",", ".") + "&nbsp;kB";
            }
        } catch (Exception ex) {
            // Ignore this exception, the default value is already set.
        }
        return sSize;
    }

    /**
     * Removes any hyphens ("-").
     *
     * @param input Input.
     * @return Input without hyphens.
     */
    public static String stripHyphens(String input) {
        return input.replaceAll("-", "");
    }

    /**
     * Wrapper method for getting Persons.
     *
     * @param request the request
     * @param search_string an optional search string
     * @param search_char a search character, not used in the query
     * @param status a status, "vis" for visible persons or empty for all
     * @param cat_id the category id
     * @return A List of Persons matching the given criteria.
     */
    public static List<Person> getPersons(HttpServletRequest request, String search_string, String search_char, String status,
            String cat_id) {
        PersonVisiblePredicate personVisiblePredicate = null;
        List<Person> persons = new ArrayList<>();

        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

        // Every query is limited to documents in the person category.
        String query = "+category:" + SystemProperties.Prop.PERSON_CATEGORY_NAME.getString();

        // "vis" is a special case: add a visible predicate.
        // An empty status means no status filter.

        if ("vis".equals(status)) {
            personVisiblePredicate = new PersonVisiblePredicate(request);
        } else if (!status.equals("")) {
            query += " +status:" + escapeQueryTerm(status);
        }

        // A category id is added only when it is all digits; any other value is ignored.
        if (cat_id.matches("^\\d+$")) {
            query += " +category_id:" + cat_id;
        }

        // search_string must not be null. It is escaped before the wildcard is appended, so a user
        // cannot inject query syntax.
        if (!search_string.equals("")) {
            search_string = escapeQueryTerm(search_string);
            // This query searches for specific strings.
            query = query + " +(" + "text" + Person.TXT_BIRTHDATE + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_FIRSTNAME + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_LASTNAME + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_FIRSTNAMELASTNAME + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_LASTNAMEFIRSTNAME + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_ADDRESS1 + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_ZIP + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_CITY + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_TEL1 + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_MOBILE + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_EMAIL + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_OTHER + ":" + "(" + search_string + "*) "
                    + "text" + Person.TXT_PROFESSION + ":" + "(" + search_string + "*)" + ")";
        }

        // Results come sorted by headline. The visibility predicate is set only for "vis";
        // otherwise it is null and nothing is filtered.
        List<TextDocument> docs = getDocuments(query, Document.Comparator.HEADLINE, personVisiblePredicate, imcmsSystem.getDocumentService());
        for (TextDocument document : docs) {
            persons.add(Person.fromDocument(document, request));
        }

        return persons;
    }

    /**
     * Escapes the characters that have a special meaning in the Lucene query syntax.
     *
     * @param term the term to escape
     * @return the escaped term
     */
    private static String escapeQueryTerm(String term) {
        // Each special character gets a backslash, e.g. "a-b" becomes "a\-b". Whitespace is not
        // escaped, so "ann lee" stays two terms.
        StringBuilder sb = new StringBuilder(term.length());
        for (char c : term.toCharArray()) {
            if ("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Checks if code exists.
     *
     * @param code code
     * @param jobOrAccountDoc job or account
     * @param request current request
     * @return true if code exists
     */
    public static boolean codeExists(String code, TextDocument jobOrAccountDoc, HttpServletRequest request) {
        Account accountWithCode;
        Job jobWithCode;

        try {
            // Checks if another document has this code
            AccountMapper accountMapper = new AccountMapper(request);
            // An empty code is never looked up.
            accountWithCode = "".equals(code) ? null : accountMapper.getAccountByCode(code);
            // Codes match ignoring case. A hit on the document being checked is ignored, so a
            // document does not clash with its own code.
            if (null != accountWithCode && accountWithCode.getCode().equalsIgnoreCase(code) && accountWithCode.getId() != jobOrAccountDoc.getId()) {
                return true;
            }

            // Jobs are checked only when no other account already holds the code.
            JobMapper jobMapper = new JobMapper(request);
            jobWithCode = "".equals(code) ? null : jobMapper.getJobByCode("", code);
            if (null == jobWithCode || !jobWithCode.getSmsCode().equalsIgnoreCase(code) || jobWithCode.getId() == jobOrAccountDoc.getId()) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Extracts correct mobile phone number from text field<br/>
     * <br/>
     * In the correct format, starting with zero followed by 9-10 digits<br/>
     * No "-"-sign.
     *
     * @param mobilePhoneString Telephone string.
     * @return Digits or empty string.
     */
    public static String getMobileNumberFromString(String mobilePhoneString) {
        // Remove unwanted characters.
        mobilePhoneString = StringUtils.defaultString(mobilePhoneString).replaceAll("[^\\d]", "").trim();
        if (mobilePhoneString.startsWith("46")) {
            // A leading country code 46 becomes a 0, e.g. "46701234567" gives "0701234567". A
            // leading "0046" is left as it is.
            mobilePhoneString = mobilePhoneString.replaceFirst("^46", "0");
        }
        // The result must be 0 followed by 9 or 10 digits; anything else gives "".
        return mobilePhoneString.matches("^0\\d{9,10}$") ? mobilePhoneString : "";
    }

    /**
     * Converting UTF8 to ISO.
     *
     * @param string
     *          String to convert to Iso.
     * @return the String converted to ISO.
     */
    public static String convertUtf8ToIso(String string) {
        try {
            // The UTF-8 bytes are read back as ISO-8859-1, one character per byte. For example,
            // "å" is two UTF-8 bytes and so becomes two characters.
            return new String(string.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return string;

        }
    }

    /**
     * Converting ISO to UTF8.
     *
     * @param string
     *          String to convert to Utf8.
     * @return the String converted to UTF8.
     */
    public static String convertIsoToUtf8(String string) {
        try {
            // Characters above U+00FF cannot be encoded in ISO-8859-1 and become "?" first.
            byte[] bytes = string.getBytes("ISO-8859-1");
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return string;
        }
    }

    /**
     * The view is stored as the "page" attribute only when it is given, so an existing attribute
     * is kept. Since this is a forward, the response must not yet be committed.
     */
    public static void forwardToRoot(PageView.View actView, HttpServletRequest request, HttpServletResponse response) throws ServletException,
    IOException {
        if (null != actView) {
            request.setAttribute("page", actView);
        }
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        // The start page is looked up by its alias on every call, so its id is never cached.
        Document doc = documentService.getDocument(STARTPAGE_ALIAS);
        request.getRequestDispatcher("/servlet/GetDoc?meta_id=" + doc.getId()).forward(request, response);
    }

    public static void forwardToGetDoc(String sMetaId, PageView.View actView, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (null != actView) {
            request.setAttribute("page", actView);
        }
        request.getRequestDispatcher("/servlet/GetDoc?meta_id=" + sMetaId).forward(request, response);
    }

    public static void forwardToGetDoc(int metaId, PageView.View actView, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (null != actView) {
            request.setAttribute("page", actView);
        }
        request.getRequestDispatcher("/servlet/GetDoc?meta_id=" + metaId).forward(request, response);
    }
}
