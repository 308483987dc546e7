<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.SystemProperties, com.velrerio.imcms.addon.smssystem.SystemUtils, com.velrerio.imcms.addon.smssystem.account.Account, com.velrerio.imcms.addon.smssystem.account.AccountCategory, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.api.Category, com.velrerio.imcms.api.CategoryType, com.velrerio.imcms.api.ContentManagementSystem, com.velrerio.imcms.api.DocumentService, com.velrerio.imcms.api.TextDocument, java.util.ArrayList, java.util.Arrays, java.util.List" %><%@ include file="../form.jspf" %><%@ include file="../status_rows.jspf" %><%!
	static Category chosenCategory(HttpServletRequest request, String name, Category[] categories) {
		for (Category category : categories) {
			if ((category.getId() + "").equals(request.getParameter(name))) {
				return category;
			}
		}
		return null;
	}
%><%
	// Saves the account form: a new account first gets its document and its default category.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	DocumentService documentService = imcmsSystem.getDocumentService();
	boolean isNew = PageView.View.ACCOUNT_CREATE_SUBMIT.equals(PageView.fromRequest(request));
	PageView.View formView = isNew ? PageView.View.ACCOUNT_CREATE : PageView.View.ACCOUNT_EDIT;
	TextDocument accountDoc = isNew
			? documentService.createNewTextDocument(documentService.getTextDocument(SystemProperties.Prop.SYSTEM_ALIAS_START.getString()))
			: (TextDocument) request.getAttribute(AdminServlet.PARAM_DOC);
	Account account = isNew ? new Account(accountDoc) : AccountUtils.fromDocument(accountDoc, request);

	String name = param(request, "name");
	String code = param(request, "code");
	List<Account.Error> errors = new ArrayList<Account.Error>();
	if ( "".equals(name) ) {
		errors.add(Account.Error.NAME_EMPTY);
	}
	if ( "".equals(code) ) {
		errors.add(Account.Error.CODE_EMPTY);
	} else if ( code.length() != 2 ) {
		errors.add(Account.Error.CODE_CHAR_COUNT);
	} else if ( SystemUtils.codeExists(code, accountDoc, request) ) {
		errors.add(Account.Error.CODE_EXISTS);
	}

	if ( errors.isEmpty() ) {
		CategoryType accountCategoriesType = documentService.getCategoryType(SystemProperties.Prop.ACCOUNT_CATEGORIES_TYPE_NAME.getString());
		if ( isNew ) {
			documentService.saveChanges(accountDoc);
			account = AccountUtils.fromDocument(accountDoc, request);
			Category defaultCategory = AccountUtils.newDefaultAccountCategory(account, documentService);
			documentService.saveCategory(defaultCategory);
			accountDoc.addCategory(defaultCategory);
		}
		account.setName(name);
		account.setCode(code);
		try {
			account.setStatus(Account.Status.valueOf(param(request, "status")));
		} catch ( IllegalArgumentException e ) {
			account.setStatus(Account.Status.ACTIVE);
		}
		account.setServiceCategory(chosenCategory(request, "serviceCategoryId", documentService.getAllCategoriesOfType(documentService.getCategoryType("service"))));
		account.setClientCategory(chosenCategory(request, "clientCategoryId", documentService.getAllCategoriesOfType(documentService.getCategoryType("client"))));
		account.setAccountResponsibleEmail(param(request, "accountResponsibleEmail"));
		account.setMessageText1(param(request, "messageText1"));
		account.setMessageReceiveSuccess(param(request, "messageReceiveSuccess"));
		account.setAppendDateTimeToMessage(isOn(request, "appendDateTimeToMessage"));
		account.setAppendNumberToMessage(isOn(request, "appendNumberToMessage"));
		account.setAppendStatusesToMessage(isOn(request, "appendStatusesToMessage"));
		account.setAllowFreeText(isOn(request, "allowFreeText"));
		account.setShowJobtypeSetting(isOn(request, "showJobtypeSetting"));
		account.setRegistrationRequired(isOn(request, "registrationRequired"));
		account.setUsePredefined(isOn(request, "usePredefined"));
		account.setAllowDestinations(isOn(request, "allowDestinations"));
		account.setAllowOriginator(isOn(request, "allowOriginator"));
		account.setMessage1IsActive(isOn(request, "message1IsActive"));
		account.setMessage2IsActive(isOn(request, "message2IsActive"));
		account.setHelpText1(param(request, "helpText1"));
		account.setHelpText2(param(request, "helpText2"));
		account.setHelpText3(param(request, "helpText3"));
		account.setApplyMailFrom(param(request, "applyMailFrom"));
		account.setApplyMailSubject(param(request, "applyMailSubject"));
		account.setApplyMailBody0(param(request, "applyMailBody0"));
		account.setApplyMailBody1(param(request, "applyMailBody1"));
		account.setApproveMailFrom(param(request, "approveMailFrom"));
		account.setApproveMailSubject(param(request, "approveMailSubject"));
		account.setApproveMailBody(param(request, "approveMailBody"));
		account.setAdminMailAddress(param(request, "adminMailAddress"));
		account.setAdminMailFrom(param(request, "adminMailFrom"));
		account.setAdminMailSubject(param(request, "adminMailSubject"));
		account.setAdminMailBody(param(request, "adminMailBody"));
		account.setClientSpecificLabel1(param(request, "clientSpecificLabel1"));
		account.setClientSpecificLabel2(param(request, "clientSpecificLabel2"));
		account.setClientSpecificLabel3(param(request, "clientSpecificLabel3"));
		account.setClientSpecificLabel4(param(request, "clientSpecificLabel4"));
		account.setClientSpecificLabel5(param(request, "clientSpecificLabel5"));
		account.setClientSpecificRowcount1(param(request, "clientSpecificRowcount1"));
		account.setClientSpecificRowcount2(param(request, "clientSpecificRowcount2"));
		account.setClientSpecificRowcount3(param(request, "clientSpecificRowcount3"));
		account.setClientSpecificRowcount4(param(request, "clientSpecificRowcount4"));
		account.setClientSpecificRowcount5(param(request, "clientSpecificRowcount5"));
		account.setClientSpecificMandatory1(isOn(request, "clientSpecificMandatory1") ? "true" : "");
		account.setClientSpecificMandatory2(isOn(request, "clientSpecificMandatory2") ? "true" : "");
		account.setClientSpecificMandatory3(isOn(request, "clientSpecificMandatory3") ? "true" : "");
		account.setClientSpecificMandatory4(isOn(request, "clientSpecificMandatory4") ? "true" : "");
		account.setClientSpecificMandatory5(isOn(request, "clientSpecificMandatory5") ? "true" : "");
		account.setCategoryHeadline(param(request, "categoryHeadline"));

		// The account's own categories: those still ticked, and a new one named "<id>_<name>"
		List<String> keptCategoryIds = paramValues(request, "accountCategoryId");
		List<Category> accountCategories = new ArrayList<Category>();
		for ( Category category : account.getAccountCategoriesImcms() ) {
			if ( keptCategoryIds.contains(category.getId() + "") ) {
				accountCategories.add(category);
			}
		}
		String newCategoryName = param(request, "newAccountCategory");
		if ( !"".equals(newCategoryName) ) {
			String categoryName = account.getId() + AccountCategory.META_ID_CAT_NAME_SPLITTER + newCategoryName;
			Category newCategory = documentService.getCategory(accountCategoriesType, categoryName);
			if ( null == newCategory ) {
				newCategory = new Category(categoryName, accountCategoriesType);
				documentService.saveCategory(newCategory);
			}
			accountCategories.add(newCategory);
		}
		account.setAccountCategoriesImcms(accountCategories);

		account.setInStatusList(saveStatuses(request, imcmsSystem.getDatabaseService(), "in", account.getId(), GROUP_IN));
		account.setOutStatusList(saveStatuses(request, imcmsSystem.getDatabaseService(), "out", account.getId(), GROUP_OUT));
		errors.addAll(AccountUtils.save(account, isNew, request));
	}

	if ( errors.isEmpty() ) {
		response.sendRedirect(PageView.View.ACCOUNT_EDIT.getLinkHrefTranslated(account.getId(), request.getContextPath()));
	} else {
		Account.addErrorAll(formView, errors, request);
		if ( isNew ) {
			SystemUtils.forwardToRoot(formView, request, response);
		} else {
			SystemUtils.forwardToGetDoc(accountDoc.getId(), formView, request, response);
		}
	}
%>
