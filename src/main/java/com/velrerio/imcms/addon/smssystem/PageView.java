/*
 * Defines the SMS workflow page views. Each View ties together a tab label, a link template, a
 * Perl5 path pattern and a JSP, and the static methods keep the current view in the session.
 * AdminServlet matches request path info against each pattern and uses the link's #META_ID#
 * placeholder to tell whether a document id is expected. It calls swapView before forwarding, and
 * fromRequest resolves the view from a request attribute, a 'page' parameter or the session, in
 * that order.
 */
package com.velrerio.imcms.addon.smssystem;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class PageView {

	//HOW PARAMETERS ARE PASSED

	public static final String PARAM_VIEW   = "page";   // via parameter or attribute
	public static final String PARAM_VIEW_LOGIN = "pageViewLogin";
	public static final String PARAM_USER   = "pageViewUserId";

	public static final String PARAM_SESSION_LAST_DOCUMENTS = "LAST_DOCUMENTS_VIEWED";
	public static final String PARAM_SESSION_LOGIN_NEXT_URL = "LOGIN_NEXT_URL";

	//ENUM VALUES (tabs)

	public static enum View {

		/**
		 * View with all fields empty. It is returned when nothing selects a view, and
		 * AdminServlet's loop skips it.
		 */
		EMPTY( "", "", "", "" ),

		//TO SEND SMS
		PERSONNEL_SEND_SMS("Skicka SMS", "/smsworkflow/admin/personnel/sendsms",       "/^\\/personnel\\/sendsms$/",      "/WEB-INF/jsp/smsworkflow/personnel/tab_send_sms.jsp"),		

		//OPEN, LEVEL 1, PERSONNEL OVERVIEW
		PERSONNEL_REGISTER("Personalregister", "/smsworkflow/admin/personnel",       "/^\\/personnel$/",      "/WEB-INF/jsp/smsworkflow/personnel/tab_personnel_register.jsp"),

		//OPEN, LEVEL 2, SAVE/DELETE
		PERSON_CREATE         ("Skapa person",  "/smsworkflow/admin/personnel/create",         "/^\\/personnel\\/create$/",	          "/WEB-INF/jsp/smsworkflow/personnel/tab_create_alter_person.jsp"),
		/**
		 * Links start with the servlet path, but patterns see only the path info after it.
		 * '/smsworkflow/admin/personnel/create/submit' arrives as servlet path
		 * '/smsworkflow/admin' plus path info '/personnel/create/submit'.
		 */
		PERSON_CREATE_SUBMIT  ("PATH ONLY",      "/smsworkflow/admin/personnel/create/submit",  "/^\\/personnel\\/create\\/submit$/",	  "/WEB-INF/jsp/smsworkflow/personnel/person_save.jsp"),
		/**
		 * Numeric paths capture the id as group 1. For example, '/personnel/show/42' yields 42,
		 * and getLinkHrefTranslated turns the link into '.../personnel/show/42'.
		 */
		PERSON_SHOW           ("Visa person",    "/smsworkflow/admin/personnel/show/#META_ID#", "/^\\/personnel\\/show\\/([\\d]+)$/",  "/WEB-INF/jsp/smsworkflow/personnel/tab_create_alter_person.jsp"),
		PERSON_EDIT           ("&Auml;ndra person",  "/smsworkflow/admin/personnel/edit/#META_ID#",        "/^\\/personnel\\/edit\\/([\\d]+)$/",	              "/WEB-INF/jsp/smsworkflow/personnel/tab_create_alter_person.jsp"),
		PERSON_EDIT_SUBMIT    ("PATH ONLY",      "/smsworkflow/admin/personnel/edit/#META_ID#/submit", "/^\\/personnel\\/edit\\/([\\d]+)\\/submit$/", "/WEB-INF/jsp/smsworkflow/personnel/person_save.jsp"),
		/**
		 * This pattern has no $ anchor, so any path starting with '/personnel/edit/<id>/delete'
		 * matches, for example '/personnel/edit/7/delete/x'.
		 */
		PERSON_DELETE         ("PATH ONLY",      "/smsworkflow/admin/personnel/edit/#META_ID#/delete", "/^\\/personnel\\/edit\\/([\\d]+)\\/delete/",   "/WEB-INF/jsp/smsworkflow/personnel/person_delete.jsp"),

		//FOR "MY PAGE" PATHS, THE STARTING CRITERIA IS "/smsworkflow/profile" INSTEAD OF "/smsworkflow/admin"
		//open page without meta_id
		MY_PAGE_CREATE ("PATH ONLY",  "/smsworkflow/profile/apply",             "/^\\/apply$/",	   "/WEB-INF/jsp/smsworkflow/personnel/tab_create_alter_person.jsp"),
		/**
		 * Matched against the path info after '/smsworkflow/profile', so '/apply/submit' belongs
		 * to the link '/smsworkflow/profile/apply/submit'.
		 */
		MY_PAGE_CREATE_SUBMIT ("PATH ONLY",  "/smsworkflow/profile/apply/submit",             "/^\\/apply\\/submit$/",	   "/WEB-INF/jsp/smsworkflow/personnel/person_save.jsp"),
		//open page with meta_id
		MY_PAGE_EDIT   ("Din profil",          "/smsworkflow/profile/#META_ID#",        "/^\\/([\\d]+)$/",	              "/WEB-INF/jsp/smsworkflow/personnel/tab_create_alter_person.jsp"),
		/**
		 * These links start with the profile prefix, which keeps these views out of AdminServlet's
		 * full-admin requirement; access then rests on the document check in RightsChecker.
		 */
		MY_PAGE_EDIT_SUBMIT  ("PATH ONLY", "/smsworkflow/profile/#META_ID#/submit", "/^\\/([\\d]+)\\/submit$/", "/WEB-INF/jsp/smsworkflow/personnel/person_save.jsp"),
		/**
		 * Like PERSON_DELETE, this pattern has no $ anchor, so trailing text after 'delete' still
		 * matches.
		 */
		MY_PAGE_DELETE ("PATH ONLY",       "/smsworkflow/profile/#META_ID#/delete", "/^\\/([\\d]+)\\/delete/",   "/WEB-INF/jsp/smsworkflow/personnel/person_delete.jsp"),

		//OPEN, LEVEL 1, JOB OVERVIEW
		JOB_LIST        ("Jobblista",	   "/smsworkflow/admin/jobs/list",   "/^\\/jobs\\/list$/", "/WEB-INF/jsp/smsworkflow/job/tab_job_list.jsp"),

		//OPEN, LEVEL 2, SAVE/DELETE
		JOB_CREATE        ("Skapa jobb",	       "/smsworkflow/admin/jobs/create",       "/^\\/jobs\\/create$/",         "/WEB-INF/jsp/smsworkflow/job/tab_job.jsp"),
		JOB_CREATE_SUBMIT ("PATH ONLY",   "/smsworkflow/admin/jobs/create/submit",          "/^\\/jobs\\/create\\/submit$/", "/WEB-INF/jsp/smsworkflow/job/job_save.jsp"),
		JOB_EDIT          ("Visa/&auml;ndra jobb",  "/smsworkflow/admin/jobs/edit/#META_ID#",         "/^\\/jobs\\/edit\\/([\\d]+)$/", "/WEB-INF/jsp/smsworkflow/job/tab_job.jsp"),
		JOB_EDIT_SUBMIT   ("PATH ONLY",   "/smsworkflow/admin/jobs/edit/#META_ID#/submit",  "/^\\/jobs\\/edit\\/([\\d]+)\\/submit$/", "/WEB-INF/jsp/smsworkflow/job/job_save.jsp"),

		//OPEN, LEVEL 2, SMS-MESSAGE-ARRAY
		JOB_SMS_MESSAGE1      ("PATH ONLY", "/smsworkflow/admin/jobs/#META_ID#/sms1",   "/^\\/jobs\\/([\\d]+)\\/sms1/", "/WEB-INF/jsp/smsworkflow/job/tab_job_sms.jsp"),
		/**
		 * The sms patterns have no $ anchor, so anything after 'sms1' or 'sms2' still matches;
		 * both message views share one JSP.
		 */
		JOB_SMS_MESSAGE2      ("PATH ONLY", "/smsworkflow/admin/jobs/#META_ID#/sms2",   "/^\\/jobs\\/([\\d]+)\\/sms2/", "/WEB-INF/jsp/smsworkflow/job/tab_job_sms.jsp"),

		//OPEN, LEVEL 1, ACCOUNTS
		ACCOUNT_LIST        ("Konton",	  "/smsworkflow/admin/accounts/list",        "/^\\/accounts\\/list$/", "/WEB-INF/jsp/smsworkflow/account/tab_accounts_list.jsp"),

		//OPEN, LEVEL 2, SAVE/DELETE
		ACCOUNT_CREATE        ("Skapa konto",        "/smsworkflow/admin/accounts/create",        "/^\\/accounts\\/create$/",                 "/WEB-INF/jsp/smsworkflow/account/tab_account.jsp"),
		ACCOUNT_CREATE_SUBMIT ("PATH ONLY",        "/smsworkflow/admin/accounts/create/submit",        "/^\\/accounts\\/create\\/submit$/",        "/WEB-INF/jsp/smsworkflow/account/account_save.jsp"),
		ACCOUNT_EDIT          ("&Auml;ndra konto", "/smsworkflow/admin/accounts/edit/#META_ID#",   "/^\\/accounts\\/edit\\/([\\d]+)$/",        "/WEB-INF/jsp/smsworkflow/account/tab_account.jsp"),
		ACCOUNT_EDIT_SUBMIT   ("PATH ONLY",     "/smsworkflow/admin/accounts/edit/#META_ID#/submit",   "/^\\/accounts\\/edit\\/([\\d]+)\\/submit$/", "/WEB-INF/jsp/smsworkflow/account/account_save.jsp"),

		//OPEN, LEVEL 1, SETTINGS
		SYSTEM_SETTINGS("Inst&auml;llningar", "/smsworkflow/admin/settings", "/^\\/settings$/",        "/WEB-INF/jsp/smsworkflow/settings/tab_settings.jsp"),

		//OPEN, LEVEL 1, SYSTEM RIGHTS
		SYSTEM_RIGHTS("R&auml;ttigheter",   "/smsworkflow/admin/rights",        "/^\\/rights$/",        "/WEB-INF/jsp/smsworkflow/rights/tab_rights.jsp"),
		/**
		 * Its JSP path contains 'iframe', which makes AdminServlet forward it directly as an inner
		 * page.
		 */
		SYSTEM_RIGHTS_FILTER ("PATH ONLY", "/smsworkflow/admin/rights/filter",     "/^\\/rights\\/filter$/",     "/WEB-INF/jsp/smsworkflow/rights/iframe_get_users.jsp"),
		/**
		 * AdminServlet saves rights or messengers and redirects for this view, so its JSP is not
		 * forwarded to there.
		 */
		SYSTEM_RIGHTS_SUBMIT ("PATH ONLY", "/smsworkflow/admin/rights/submit",     "/^\\/rights\\/submit$/",     "/WEB-INF/jsp/smsworkflow/rights/tab_rights.jsp"),

		//OPEN, LEVEL 1, LOG
		SYSTEM_LOG("Logg", "/smsworkflow/admin/log",        "/^\\/log$/", "/WEB-INF/jsp/smsworkflow/admin/tab_log.jsp"),
		/**
		 * AdminServlet tests this view before all other branches and forwards it without a
		 * swapView.
		 */
		SYSTEM_EXPORT_LOG("Export csv", "/smsworkflow/admin/export",        "/^\\/export$/", "/WEB-INF/jsp/smsworkflow/admin/export_csv.jsp"),

		//EXPORT PERSONNEL LIST
		SYSTEM_EXPORT_LIST("Export csv list", "/smsworkflow/admin/personnel/export",        "/^\\/personnel\\/export$/", "/WEB-INF/jsp/smsworkflow/personnel/export_csv_list.jsp");

		/**
		 * Display text, with HTML entities such as &auml; kept as written.
		 */
		private final String label;
		/**
		 * Link path including the servlet prefix; it may hold the #META_ID# placeholder until a
		 * translate method replaces it.
		 */
		private final String linkHref;
		/**
		 * Perl5Util syntax with slashes as delimiters, matched only against path info.
		 */
		private final String pathRegExp;
		/**
		 * JSP under WEB-INF, used as the forward target.
		 */
		private final String jspPath;

		View(String label, String linkHref, String pathRegExp, String jspPath) {
			this.label       = label;
			this.linkHref    = linkHref;
			this.pathRegExp  = pathRegExp;
			this.jspPath     = jspPath;
		}

		//get methods

		public String getLabel() {
			return label;
		}

		public String getLinkHref(String contextPath) {
			// Returns the template with the placeholder untranslated; with an empty context path,
			// AdminServlet uses it to test for the placeholder.
			return contextPath + linkHref;
		}

		public String getLinkHrefTranslated(int metaId, String contextPath) {
			// Replaces every placeholder with the id. For example, JOB_EDIT with 42 and context
			// '/cms' gives '/cms/smsworkflow/admin/jobs/edit/42'; links without a placeholder only
			// gain the prefix.
			return contextPath + linkHref.replace("#META_ID#", metaId+"");
		}

		public String getLinkHrefTranslated(String metaId, String contextPath) {
			// A null metaId makes String.replace throw NullPointerException.
			return contextPath + linkHref.replace("#META_ID#", metaId);
		}

		public String getPathRegExp() {
			return pathRegExp;
		}

		public String getJspPath() {
			return jspPath;
		}

	}

	//page views

	public static View fromRequest ( HttpServletRequest request ) {

		// A request attribute wins and is copied into the session. Otherwise a 'page' parameter
		// equal to an enum name, such as page=JOB_LIST, is stored and returned, or else the
		// session value is returned. With nothing set, or an unknown or differently cased name
		// such as page=job_list, the result is EMPTY and the session is unchanged.
		View returnView = View.EMPTY;

		try {

			if ( null != request.getAttribute(PARAM_VIEW) ) {
				request.getSession().setAttribute(PARAM_VIEW, request.getAttribute(PARAM_VIEW));
				returnView = (View)request.getAttribute(PARAM_VIEW);
			} else if ( null != request.getParameter(PARAM_VIEW) ) {
				String param = StringUtils.defaultString(request.getParameter(PARAM_VIEW));
				for ( View view : View.values() ) {
					if ( (view+"").equals(param) ) {
						request.getSession().setAttribute(PARAM_VIEW, view);
						returnView = view;
						break;
					}
				}
			} else if ( null != request.getSession().getAttribute(PARAM_VIEW) ) {
				returnView = (View)request.getSession().getAttribute(PARAM_VIEW);
			}

		} catch(Exception e) {
			// Any failure, such as a value of another type under the key causing a
			// ClassCastException, falls back to EMPTY.
			return View.EMPTY;
		}

		return returnView;
	}

	public static View swapView ( View toView, HttpServletRequest request ) {

		// Removing the attribute keeps it from overriding the new session value. fromRequest then
		// returns toView, unless a 'page' parameter names a view; that view then replaces toView
		// in the session and is returned.
		request.removeAttribute(PARAM_VIEW);
		request.getSession().setAttribute(PARAM_VIEW, toView);

		return fromRequest(request);
	}
	
}
