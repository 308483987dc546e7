<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.SystemProperties, com.velrerio.imcms.addon.smssystem.SystemUtils, com.velrerio.imcms.addon.smssystem.account.AccountCategory, com.velrerio.imcms.addon.smssystem.person.ClientSpecificTextfield, com.velrerio.imcms.addon.smssystem.person.Person, com.velrerio.imcms.addon.smssystem.person.PersonUtils, com.velrerio.imcms.api.DocumentService, com.velrerio.imcms.api.TextDocument, com.velrerio.imcms.api.UserService, java.util.ArrayList" %><%@ include file="../form.jspf" %><%@ include file="person_form.jspf" %><%
	// Saves the person form of all four submit views. A new person gets a CMS user (login = the
	// mobile number) and a text document; the accounts the form did not offer stay as they were.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	DocumentService documentService = imcmsSystem.getDocumentService();
	UserService userService = imcmsSystem.getUserService();
	PageView.View view = PageView.fromRequest(request);
	boolean isProfile = isProfileView(view);
	boolean isNew = PageView.View.PERSON_CREATE_SUBMIT.equals(view) || PageView.View.MY_PAGE_CREATE_SUBMIT.equals(view);
	PageView.View formView = PageView.View.PERSON_CREATE_SUBMIT.equals(view) ? PageView.View.PERSON_CREATE
			: PageView.View.MY_PAGE_CREATE_SUBMIT.equals(view) ? PageView.View.MY_PAGE_CREATE
			: PageView.View.PERSON_EDIT_SUBMIT.equals(view) ? PageView.View.PERSON_EDIT : PageView.View.MY_PAGE_EDIT;
	TextDocument personDoc = (TextDocument) request.getAttribute(AdminServlet.PARAM_DOC);
	Person storedPerson = isNew ? new Person() : Person.fromDocument(personDoc, request);
	List<Account> storedAccounts = isNew ? new ArrayList<Account>() : storedPerson.getPersonAccounts();

	List<Person.Error> errors = new ArrayList<Person.Error>();
	String mobile = SystemUtils.getMobileNumberFromString(param(request, "mobile"));
	if ( "".equals(param(request, "mobile")) ) {
		errors.add(Person.Error.MOBILE_MANDATORY);
	} else if ( "".equals(mobile) ) {
		errors.add(Person.Error.MOBILE_WRONG_FORMAT);
	}
	if ( "".equals(param(request, "firstname")) ) {
		errors.add(Person.Error.FIRSTNAME_MANDATORY);
	}
	if ( "".equals(param(request, "lastname")) ) {
		errors.add(Person.Error.LASTNAME_MANDATORY);
	}
	String password = param(request, "password");
	if ( !password.equals(param(request, "password2")) ) {
		errors.add(Person.Error.PASSWORD_NOT_THE_SAME);
	}

	// The accounts: those the form did not offer as they were, the ticked ones with their status,
	// their default category and ticked categories, and their client-specific texts.
	List<Account> offered = offeredAccounts(request, isProfile);
	List<String> accountIds = paramValues(request, "accountId");
	List<String> categoryIds = paramValues(request, "accountCategoryId");
	List<Account> accounts = new ArrayList<Account>();
	List<AccountCategory> categories = new ArrayList<AccountCategory>();
	List<ClientSpecificTextfield> texts = new ArrayList<ClientSpecificTextfield>();
	List<Account> approvedAccounts = new ArrayList<Account>();
	for ( Account account : storedAccounts ) {
		if ( !offered.contains(account) ) {
			accounts.add(account);
			for ( AccountCategory category : storedPerson.getPersonAccountCategories(true) ) {
				if ( category.getAccount().equals(account) ) {
					categories.add(category);
				}
			}
			for ( ClientSpecificText text : account.getClientSpecificTexts(false) ) {
				texts.add(new ClientSpecificTextfield(account, text.getLabel(), text.getTextFieldNumber(), personDoc.getTextField(text.getTextFieldNumber()).getText()));
			}
		}
	}
	for ( Account account : offered ) {
		if ( !accountIds.contains(account.getId() + "") ) {
			continue;
		}
		Account storedAccount = AccountUtils.getPersonAccountFromList(account, storedAccounts);
		Person.AccountStatus status = null != storedAccount ? storedAccount.getPersonAccountStatus() : Person.AccountStatus.NEW;
		if ( !isProfile ) {
			try {
				status = Person.AccountStatus.valueOf(param(request, "accountStatus_" + account.getId()));
			} catch ( IllegalArgumentException e ) {
				// the stored status stays
			}
			if ( Person.AccountStatus.APPROVED.equals(status) && (null == storedAccount || !status.equals(storedAccount.getPersonAccountStatus())) ) {
				approvedAccounts.add(account);
			}
		}
		account.setPersonAccountStatus(status);
		accounts.add(account);
		AccountCategory defaultCategory = AccountUtils.getDefaultAccountCategory(account, documentService);
		if ( null != defaultCategory ) {
			categories.add(defaultCategory);
		}
		for ( AccountCategory category : account.getAccountCategories(false) ) {
			if ( categoryIds.contains(category.getId() + "") ) {
				categories.add(category);
			}
		}
		for ( ClientSpecificText text : account.getClientSpecificTexts(false) ) {
			String answer = param(request, "text" + text.getTextFieldNumber());
			if ( "".equals(answer) && isMandatory(account, text) ) {
				errors.add(Person.Error.QUESTION_MANDATORY);
			}
			texts.add(new ClientSpecificTextfield(account, text.getLabel(), text.getTextFieldNumber(), answer));
		}
	}
	if ( accounts.isEmpty() ) {
		errors.add(Person.Error.ACCOUNT_MANDATORY);
	}

	Person person = storedPerson;
	if ( errors.isEmpty() ) {
		if ( isNew ) {
			if ( "".equals(password) ) {
				password = PersonUtils.getRandomPassword(6);
			}
			TextDocument newDoc = documentService.createNewTextDocument(documentService.getTextDocument(SystemProperties.Prop.SYSTEM_ALIAS_START.getString()));
			person = new Person(userService.createNewUser(mobile, password), newDoc);
			if ( null != accounts.get(0).getClientCategory() ) {
				person.setClient(accounts.get(0).getClientCategory().getName());
			}
		}
		person.setPassword("".equals(password) || Person.DUMMY_PASSWORD.equals(password) ? null : password);
		person.setFirstname(param(request, "firstname"));
		person.setLastname(param(request, "lastname"));
		person.setBirthdate(param(request, "birthdate"));
		person.setGender(param(request, "gender"));
		person.setAddress1(param(request, "address1"));
		person.setZip(param(request, "zip"));
		person.setCity(param(request, "city"));
		person.setTel1(param(request, "tel1"));
		person.setMobile(mobile);
		person.setEmail(param(request, "email"));
		person.setProfession(param(request, "profession"));
		person.setOther(param(request, "other"));
		person.setVisibleProfile(isOn(request, "visibleProfile"));
		person.setPersonAccounts(accounts);
		person.setPersonAccountCategories(categories);
		person.setClientSpecificTextfields(texts);
		errors.addAll(Person.save(person, isNew, request));
	}

	if ( !errors.isEmpty() ) {
		Person.addErrorAll(formView, errors, request);
		if ( !isNew ) {
			SystemUtils.forwardToGetDoc(personDoc.getId(), formView, request, response);
		} else if ( isProfile ) {
			SystemUtils.forwardToGetDoc(documentService.getTextDocument(SystemProperties.Prop.SYSTEM_ALIAS_APPLY.getString()).getId(), formView, request, response);
		} else {
			SystemUtils.forwardToRoot(formView, request, response);
		}
	} else {
		if ( PageView.View.MY_PAGE_CREATE_SUBMIT.equals(view) ) {
			PersonUtils.sendApplyMail(person, request);
		}
		if ( !approvedAccounts.isEmpty() ) {
			PersonUtils.sendApprovedMail(person, approvedAccounts, request);
		}
		String next = PageView.View.MY_PAGE_CREATE_SUBMIT.equals(view) ? PageView.View.MY_PAGE_CREATE.getLinkHref(request.getContextPath()) + "?sent=true"
				: (isProfile ? PageView.View.MY_PAGE_EDIT : PageView.View.PERSON_EDIT).getLinkHrefTranslated(person.getId(), request.getContextPath());
		response.sendRedirect(next);
	}
%>
