/*
 * Routes each request under the SMS workflow admin and profile servlet paths to a page view. It
 * normalizes the path info, checks admin rights, finds every PageView.View whose pattern matches,
 * and then forwards to the view's JSP, a document, the root or login, or saves account rights and
 * redirects. One Perl5Util holds the last match, whose first group supplies the document id for
 * views with a #META_ID# link, so getDocumentFromPath must run right after a successful match. The
 * chosen view travels in the session through PageView.swapView, the document travels in a request
 * attribute, and debug text goes into the session attribute TEMP_debug.
 */
package com.velrerio.imcms.addon.smssystem;

import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.TextDocument;

import velrerio.util.Utility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;

public class AdminServlet extends HttpServlet {

	//HOW PARAMETERS ARE PASSED

	public static final String PARAM_DOC = "adminServletDoc"; // via attribute


	//Http handling

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share one handler; the flag only decides whether paths containing submit,
		// delete or exec are accepted.
		processRequest(request, response, false);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response, true);
	}

	private void processRequest ( HttpServletRequest request, HttpServletResponse response, boolean isPOST ) throws ServletException, IOException{

		// For the two known servlet paths exactly one flag is true; for any other servlet path
		// both are false, so neither the admin gate nor the profile checks below apply.
		boolean isAdmin   = "/smsworkflow/admin".equals(request.getServletPath());
		boolean isProfile = "/smsworkflow/profile".equals(request.getServletPath());

		ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest (request);
		DocumentService documentService = imcmsSystem.getDocumentService ();

		// getPathInfo is null when there is no extra path, and an empty string keeps the matching
		// and the final output from failing.
		String pathInfo = StringUtils.defaultString(request.getPathInfo());

		// Drops one trailing slash so '/jobs/list/' matches the anchored pattern for '/jobs/list'.
		// A lone '/' has length 1 and is kept.
		if ( pathInfo.length() > 1 && pathInfo.endsWith("/") ) {
			pathInfo = pathInfo.substring(0, pathInfo.length()-1);
		}

		// Pressing create clears any account chosen earlier, so the create form does not start
		// from that account.
		if ( null != request.getParameter("btnCreate") ) {
			request.getSession().removeAttribute("ACCOUNT_SELECTED");
		}

		// Cleared on each request so the debug text only describes this request's outcome.
		request.getSession().removeAttribute("TEMP_debug");

		Perl5Util re = new Perl5Util();

		//RIGHTS CHECK
		if ( isAdmin && !RightsChecker.userMayAdmin(request) ) {
			// On the admin path, a user without admin rights gets a debug note and is sent to
			// login, and no view is processed.
			request.getSession().setAttribute("TEMP_debug", "NO ADMIN: |"+request.getServletPath()+"|"+pathInfo+"| isAdmin:"+isAdmin+", isProfile:"+isProfile);

			Utility.forwardToLogin(request, response);

		} else {

			//DIFFERENT VIEWS
			request.getSession().setAttribute("pathInfo", pathInfo);

			// The loop does not stop after a match, so every view whose pattern matches is
			// handled. Only the POST guard below ends it early.
			for ( PageView.View view : PageView.View.values() ) {
				//short cut for empty views
				if ( !PageView.View.EMPTY.equals(view) ) {

					// Runs on the first non-empty view before any pattern is tried. A GET such as
					// '/jobs/edit/42/submit' therefore goes to login and the loop stops.
					if ( pathInfo.matches(".*(submit|delete|exec).*") && !isPOST ) {
						//ILLEGAL REQUEST ATTEMPT
						request.getSession().setAttribute("TEMP_debug", "NO POST");
						Utility.forwardToLogin(request, response);
						break;

					} else if ( re.match(view.getPathRegExp(), pathInfo) ) {

						Document doc = null;
						// getLinkHref("") returns the raw template, so this tests for the
						// placeholder; the id then comes from group 1 of the match just made.
						if ( view.getLinkHref("").indexOf("#META_ID#") != -1 ) {

							doc = getDocumentFromPath(re, documentService);
							request.setAttribute(PARAM_DOC, doc);

						} else {

							request.removeAttribute(PARAM_DOC);

						}

						// Starts true because admin-path requests already passed the admin gate
						// above; only profile-path requests are narrowed here.
						boolean isMyPageOrHasAdminRights = true;
						// A profile view with a resolved document needs admin rights or authorship
						// of that document. A profile view without a document, such as
						// MY_PAGE_CREATE, stays allowed.
						if ( isProfile && !view.getLinkHref("").startsWith("/smsworkflow/profile") ) {
							//RIGHTS CHECK: admin views need admin rights on the profile path too
							isMyPageOrHasAdminRights = RightsChecker.userMayAdmin(request);
						} else if ( isProfile && null != doc ) {
							//RIGHTS CHECK
							isMyPageOrHasAdminRights = RightsChecker.userMayAdminDocument(doc, request);
						}

						//FORWARD: OUTSIDE THE JSP PATH

						request.getSession().setAttribute("TEMP_debug", "isMyPageOrHasAdminRights: "+isMyPageOrHasAdminRights+", view:"+view);

						// The CSV export is forwarded straight to its JSP without a swapView. Its
						// test already includes the rights flag, so it can come before the denial
						// branch.
						if ( PageView.View.SYSTEM_EXPORT_LOG.equals(view) && isMyPageOrHasAdminRights ) {

							request.getRequestDispatcher(view.getJspPath()).forward(request, response);

						} else if ( !isMyPageOrHasAdminRights ) {

							// Denied requests go to login, whatever the view.
							Utility.forwardToLogin(request, response);

							//EXCEPTIONS: EXECUTE INSTEAD OF FORWARD

						} else if ( PageView.View.SYSTEM_RIGHTS_SUBMIT.equals(view) ) {

							// Stores the view in the session first. Both save helpers end with a
							// redirect to the rights tab, not a forward.
							PageView.swapView(view, request);

							// Any other or missing action value saves messenger users.
							boolean saveRights = "save_rights".equals(StringUtils.defaultString(request.getParameter("action")));

							if ( saveRights )
								saveAccountRights(request, response );
							else
								saveAccountMessengers(request, response );

							//FORWARD: INSIDE THE JSP PATH

							//INNER PAGES THAT ARE CALLED VIA SOME OTHER PAGES

						} else if ( view.getJspPath().indexOf("iframe") != -1 || view.toString().indexOf("_SUBMIT") != -1 || view.toString().indexOf("_DELETE") != -1 ) {

							// Inner pages are forwarded straight to their JSP after the view is
							// put in the session. These are views with an iframe JSP, such as
							// SYSTEM_RIGHTS_FILTER, or views named with _SUBMIT or _DELETE, for
							// example JOB_EDIT_SUBMIT to job_save.jsp.
							PageView.swapView(view, request);
							request.getRequestDispatcher(view.getJspPath()).forward(request, response);

							//OPEN PAGES

							//SIMULATE A CLEAN CLICKPATH WHILE HOLDING POST VARIABLES
						} else if ( null != doc && (view.toString().startsWith(PageView.View.ACCOUNT_EDIT.toString()) || view.toString().startsWith(PageView.View.PERSON_EDIT.toString()) || view.toString().startsWith(PageView.View.MY_PAGE_EDIT.toString())) ) {

							// This branch gets ACCOUNT_EDIT, PERSON_EDIT and MY_PAGE_EDIT with a
							// document, since their submit variants were taken above. Rights
							// changes are applied only on POST by a user with admin rights;
							// otherwise the document is just shown.
							boolean maySaveRights = isPOST && RightsChecker.userMayAdmin(request);

							if ( maySaveRights && StringUtils.defaultString(request.getParameter("action")).equals("save_rights") ) {
								// 0 is passed as the default value for account_id.
								int accountId = SystemUtils.getIntRequestParameter("account_id", 0, request);

								// Any 'add' parameter, whatever its value, adds the ids in
								// user_id_add; without it, the ids in user_id_remove are removed.
								boolean isAdd = null != request.getParameter("add"); //or remove

								String[] userIds = isAdd ? request.getParameterValues("user_id_add") : request.getParameterValues("user_id_remove");

								if ( isAdd ) AccountUtils.addAdminUsersToAccount(accountId, userIds, request);
								else         AccountUtils.removeAdminUsersFromAccount(accountId, userIds, request);
							}

							// action can equal only one of the two strings, so at most one of
							// these blocks runs.
							if ( maySaveRights && StringUtils.defaultString(request.getParameter("action")).equals("save_messengers") ) {
								int accountId = SystemUtils.getIntRequestParameter("account_id", 0, request);

								boolean isAdd = null != request.getParameter("add"); //or remove

								String[] userIds = isAdd ? request.getParameterValues("user_id_add") : request.getParameterValues("user_id_remove");

								if ( isAdd ) AccountUtils.addMessengerUsersToAccount(accountId, userIds, request);
								else         AccountUtils.removeMessengerUsersFromAccount(accountId, userIds, request);
							}

							// Forwards to the document from the path with the matched view, after
							// any saving above.
							SystemUtils.forwardToGetDoc ( doc.getId(), view, request, response );

						} else if ( PageView.View.MY_PAGE_CREATE.equals(view) || PageView.View.MY_PAGE_CREATE_SUBMIT.equals(view) ) {

							// The create page has no id of its own, so it forwards to the text
							// document found under the apply alias from the system properties.
							TextDocument applyDoc = documentService.getTextDocument (SystemProperties.Prop.SYSTEM_ALIAS_APPLY.getString());
							SystemUtils.forwardToGetDoc ( applyDoc.getId(), view, request, response );

						} else {

							// Every other matched page, for example a tab like JOB_LIST, is
							// forwarded through the root with its view.
							SystemUtils.forwardToRoot ( view, request, response );

						}

					} //end MATCH
				} //end: non-empty view
			} //end LOOP: ALL VIEWS
		} //end: RIGHTS ELSE
		// END: DIFFERENT VIEWS

		response.setContentType("text/plain");
		// Runs on every path, including after a forward, a redirect or a login forward, and writes
		// the servlet path and path info as plain text.
		response.getWriter().write("\n"+request.getServletPath()+pathInfo);

	}

	/**
	 * Adds or removes account administrators from the form, with the same parameter rules as the
	 * edit-page handling. It then redirects, so reloading the result repeats a GET of the rights
	 * tab instead of the POST.
	 */
	private void saveAccountRights ( HttpServletRequest request, HttpServletResponse response )  throws IOException,ServletException {

		int accountId = SystemUtils.getIntRequestParameter("account_id", 0, request);

		boolean isAdd = null != request.getParameter("add"); //or remove
		String[] userIds = isAdd ? request.getParameterValues("user_id_add") : request.getParameterValues("user_id_remove");

		if ( isAdd ) AccountUtils.addAdminUsersToAccount(accountId, userIds, request);
		else         AccountUtils.removeAdminUsersFromAccount(accountId, userIds, request);

		response.sendRedirect(PageView.View.SYSTEM_RIGHTS.getLinkHref(request.getContextPath()));

	}

	/**
	 * Same steps as saveAccountRights, but for messenger users of the account.
	 */
	private void saveAccountMessengers ( HttpServletRequest request, HttpServletResponse response ) throws IOException,ServletException {

		int accountId = SystemUtils.getIntRequestParameter("account_id", 0, request);

		boolean isAdd = null != request.getParameter("add"); //or remove
		String[] userIds = isAdd ? request.getParameterValues("user_id_add") : request.getParameterValues("user_id_remove");

		if ( isAdd ) AccountUtils.addMessengerUsersToAccount(accountId, userIds, request);
		else         AccountUtils.removeMessengerUsersFromAccount(accountId, userIds, request);

		response.sendRedirect(PageView.View.SYSTEM_RIGHTS.getLinkHref(request.getContextPath()));

	}


	/**
	 * Reads group 1 of the last match on re, which is a run of digits for every view with
	 * #META_ID#. An id beyond int range, a missing group or a lookup that throws all give null.
	 */
	private Document getDocumentFromPath( Perl5Util re, DocumentService documentService ) {

		try {
			return documentService.getDocument(Integer.parseInt(re.group(1))); //META_ID
		} catch ( Exception e ) {
			return null;
		}

	}

}
