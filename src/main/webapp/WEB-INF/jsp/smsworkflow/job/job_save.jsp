<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.SystemProperties, com.velrerio.imcms.addon.smssystem.SystemUtils, com.velrerio.imcms.addon.smssystem.job.Job, com.velrerio.imcms.api.DocumentService, com.velrerio.imcms.api.TextDocument, java.text.ParseException, java.text.SimpleDateFormat, java.util.ArrayList" %><%@ include file="../form.jspf" %><%@ include file="../status_rows.jspf" %><%@ include file="job_form.jspf" %><%!
	static boolean isDate(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return text.length() == pattern.length() && null != format.parse(text);
		} catch (ParseException e) {
			return false;
		}
	}
%><%
	// Saves the job form; a new job first gets its document.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	DocumentService documentService = imcmsSystem.getDocumentService();
	boolean isNew = PageView.View.JOB_CREATE_SUBMIT.equals(PageView.fromRequest(request));
	PageView.View formView = isNew ? PageView.View.JOB_CREATE : PageView.View.JOB_EDIT;
	TextDocument jobDoc = isNew
			? documentService.createNewTextDocument(documentService.getTextDocument(SystemProperties.Prop.SYSTEM_ALIAS_START.getString()))
			: (TextDocument) request.getAttribute(AdminServlet.PARAM_DOC);
	Job job = isNew ? new Job(jobDoc) : Job.fromDocument(jobDoc, request);
	Account account = chosenAccount(request, jobAccounts(request));
	String name = param(request, Job.Parameter.JOB_NAME.toString());
	String code = param(request, Job.Parameter.JOB_CODE.toString());
	String date = param(request, Job.Parameter.JOB_DATE.toString());
	String startTime = param(request, Job.Parameter.JOB_START_TIME.toString());
	String endTime = param(request, Job.Parameter.JOB_END_TIME.toString());

	List<Job.Error> errors = new ArrayList<Job.Error>();
	if ( null == account ) {
		errors.add(Job.Error.ACCOUNT_EMPTY);
	}
	if ( "".equals(name) ) {
		errors.add(Job.Error.NAME_EMPTY);
	}
	if ( "".equals(code) ) {
		errors.add(Job.Error.CODE_EMPTY);
	} else if ( !code.matches("[A-Za-z0-9]+") ) {
		errors.add(Job.Error.CODE_WRONG_FORMAT);
	} else if ( code.length() != SystemProperties.Prop.JOB_CODE_LENGTH.getInt() ) {
		errors.add(Job.Error.CODE_CHAR_COUNT);
	} else if ( SystemUtils.codeExists(code, jobDoc, request) ) {
		errors.add(Job.Error.CODE_EXISTS);
	}
	if ( !isDate(date, "yyyy-MM-dd") ) {
		errors.add(Job.Error.DATE_FAILED);
	}
	if ( (!"".equals(startTime) && !isDate(startTime, "HH:mm")) || (!"".equals(endTime) && !isDate(endTime, "HH:mm")) ) {
		errors.add(Job.Error.TIME_WRONG_FORMAT);
	}
	if ( "".equals(param(request, "messageText1")) ) {
		errors.add(Job.Error.EMPTY_messageText1);
	}

	if ( errors.isEmpty() ) {
		if ( isNew ) {
			documentService.saveChanges(jobDoc);
		}
		job.setAccount(account);
		job.setName(name);
		job.setCode(code);
		job.setDescription(param(request, Job.Parameter.JOB_DESCRIPTION.toString()));
		job.setJobDateText(date);
		job.setJobTime0(startTime);
		job.setJobTime1(endTime);
		try {
			job.setStatus(Job.Status.valueOf(param(request, Job.Parameter.JOB_STATUS.toString())));
		} catch ( IllegalArgumentException e ) {
			job.setStatus(Job.Status.NEW);
		}
		job.setMessageText1(param(request, "messageText1"));
		job.setMessageReceiveSuccess(param(request, "messageReceiveSuccess"));
		job.setPrefix(param(request, "prefix"));
		job.setAppendDateTimeToMessage(isOn(request, "appendDateTimeToMessage"));
		job.setAppendNumberToMessage(isOn(request, "appendNumberToMessage"));
		job.setAppendStatusesToMessage(isOn(request, "appendStatusesToMessage"));
		job.setRegistrationRequired(isOn(request, "registrationRequired"));
		job.setAllowFreeText(isOn(request, "allowFreeText"));
		job.setUsePredefined(isOn(request, "usePredefined"));
		job.setMessage1IsActive(isOn(request, "message1IsActive"));
		job.setMessage2IsActive(isOn(request, "message2IsActive"));
		job.setShowDateInScript(isOn(request, "showDateInScript"));
		job.setShowFreetextInScript(isOn(request, "showFreetextInScript"));
		job.setShowTotalInScript(isOn(request, "showTotalInScript"));
		job.setInStatusList(saveStatuses(request, imcmsSystem.getDatabaseService(), "in", job.getId(), GROUP_IN));
		job.setOutStatusList(saveStatuses(request, imcmsSystem.getDatabaseService(), "out", job.getId(), GROUP_OUT));
		errors.addAll(Job.save(job, isNew, request));
	}

	if ( errors.isEmpty() ) {
		response.sendRedirect(PageView.View.JOB_EDIT.getLinkHrefTranslated(job.getId(), request.getContextPath()));
	} else {
		Job.addErrorAll(formView, errors, request);
		if ( isNew ) {
			SystemUtils.forwardToRoot(formView, request, response);
		} else {
			SystemUtils.forwardToGetDoc(jobDoc.getId(), formView, request, response);
		}
	}
%>
