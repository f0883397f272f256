package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MonitorService;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.struts.Actions;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.FormHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.Requests;
import com.cyderex.struts.WRGlobals;
import com.cyderex.struts.WRPageFormBean;
import com.cyderex.struts.chain.ChainHelper;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PageAction extends AbstractWRAction {
	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Timing and logging sit in finally, so the duration is logged even when execution throws.
		// A redirect result is logged as "pre-redirect".
		long t1 = System.currentTimeMillis();
		String pageId = getId(mapping);
		ActionForward actionForward = null;
		try {
			actionForward = doExecute(mapping, (WRPageFormBean) form, request, response);
			return actionForward;
		} finally {
			if (LOG.isInfoEnabled()) {
				long t2 = System.currentTimeMillis();
				String qualifier = actionForward != null && actionForward.getRedirect() ? "pre-redirect " : "";
				logInfo("Page action " + qualifier + "execution [id=" + pageId + "] done in " + (t2 - t1)
						+ " ms", mapping);
			}
		}
	}

	/**
	 * Performs the execution.
	 */
	private ActionForward doExecute(ActionMapping mapping, WRPageFormBean formBean, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Get our page id
		String pageId = getId(mapping);
		// Write an "Entering ..." message to debug log
		logDebug("================== Entering Page Action - PageID: " + pageId + " ==================", mapping);
		// Get the context
		Map pageContext = getPageContext(request);
		pageContext.put("com.cyderex.rtx.RESTORE_CONTEXT", request.getAttribute("com.cyderex.rtx.RESTORE_CONTEXT"));
		pageContext.put("com.cyderex.rtx.CURRENT_PAGE_ID", pageId);
		HttpSession httpSession = request.getSession();
		ServletContext servletContext = httpSession.getServletContext();
		Map sessionContext = getSessionContext(request);
		// Get the RTX manager
		RTXManager rtx = getRTXManager();
		CookiesHelper.readCookies(request, rtx);
		// Get the model service (needed to extract the URL name)
		ModelService ms = rtx.getModelService();
		// Get the page service
		RTXPageService pageService = rtx.getPageService(pageId);
		pageContext.put("com.cyderex.rtx.PAGE_SERVICE", pageService);
		// Get the page params service (needed to enumerate the params)
		RTXParameterService pageParamService = (RTXParameterService) rtx.getService(pageId + ".params");
		// Get the request helper
		HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
		// Create the request reader
		RequestReader requestReader = newRequestReader(request, true, mapping);
		// Check forwarding and SOAP mode flags
		boolean forwarding = Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.FORWARD"));
		boolean soapMode = Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"));
		String startPageId = httpRequestHelper.computeStartPage(request);
		ModuleContext moduleContext = getModuleContext(request, mapping);
		// The module context is published per thread for services called during this request. It
		// is replaced below when the operation chain supplies another one.
		ThreadLocalContext.setValue("mc", moduleContext);

		// Check whether a link is specified
		String linkId = getRequestAttributeOrParameter(request, "link");
		if (!StringUtils.isBlank(linkId)) {
			pageContext.put("link", linkId);
			// Redirect legs, "impl" links and validation failures are not recorded in the link
			// history, so each navigation is recorded only once.
			if (!(linkId.endsWith(".redirect") || linkId.endsWith("impl") || linkId.endsWith("validation-failed"))) {
				Set linkHistory = (Set) pageContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
				// The stored history is unmodifiable, so it is copied before adding. The
				// LinkedHashSet keeps the order in which links were followed.
				linkHistory = linkHistory == null ? new LinkedHashSet() : new LinkedHashSet(linkHistory);
				linkHistory.add(linkId);
				if (rtx.serviceExists(linkId)) {
					String followingLinkId = rtx.getLinkService(linkId).getFollowingLink();
					if (followingLinkId != null) {
						linkHistory.add(followingLinkId);
					}
				}
				pageContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
			}
		}
		// Check whether a link validation failed
		boolean validationFailed = ("validation-failed".equals(linkId));

		if (validationFailed) {
			String validatedLinkId = getRequestAttributeOrParameter(request, "com.cyderex.rtx.VALIDATED_LINK_ID_KEY");
			if (!StringUtils.isBlank(validatedLinkId)) {
				pageContext.put("com.cyderex.rtx.VALIDATED_LINK_ID_KEY", validatedLinkId);
			}
			handleValidationFailedPageActions(moduleContext, pageContext, sessionContext);
		} else {
			// A validated link id left over from an earlier failure must not survive a successful
			// navigation.
			pageContext.remove("com.cyderex.rtx.VALIDATED_LINK_ID_KEY");
		}
		// Check secure access
		boolean secure = pageService.isSecure()
				|| (moduleContext != null && moduleContext.isSecure());

		// Internal forwards skip the scheme check. Any direct request for a secure page, or for a
		// page in a secure module, must arrive over a secure connection.
		if (secure && !Requests.isSecure(request) && !forwarding) {
			throw new WRSecurityException("Unable to access the secure page '" + pageId + "' with an unsecure HTTP request");
		}
		pageContext.put("com.cyderex.rtx.USE_SECURE_SCHEMA", Boolean.valueOf(secure));
		// Get a map of precalculated parameter values
		Map requestParameters = (Map) request.getAttribute("com.cyderex.rtx.REQUEST_PARAMETERS");
		if (requestParameters != null) {
			pageContext.putAll(requestParameters);
			// The precalculated values are removed once copied, so they are applied only once for
			// this request.
			request.removeAttribute("com.cyderex.rtx.REQUEST_PARAMETERS");
		}

		// Store the remote address
		storeRemoteAddress(pageContext, request);

		// Store servlet request/response
		pageContext.put("HTTP_SERVLET_REQUEST", request);
		pageContext.put("HTTP_SERVLET_RESPONSE", response);
		pageContext.put("http-servlet-request", request);
		pageContext.put("http-servlet-response", response);

		// Store the form bean
		pageContext.put("com.cyderex.rtx.PAGE_FORM_BEAN", formBean);

		// Get the list of parameters we have to read (container unit parameters plus parameters passed to the page service)
		Set paramNames = new HashSet(pageParamService.getContainerParameterNames(pageContext));
		// Adds the parameters from a master page (if any)
		RTXPageService mpService = pageService.getMasterPageService(moduleContext);
		if (mpService != null) {
			paramNames.addAll(rtx.getParameterService(mpService.getId()).getContainerParameterNames(pageContext));
		}
		// Read the parameters
		pageContext.putAll(requestReader.extractParameters(paramNames));
		// The parameters could have been serialized on the session
		String queryString = BeanHelper.asString(httpSession.getAttribute(linkId));
		if (!StringUtils.isBlank(queryString)) {
			pageContext.putAll(httpRequestHelper.extractQueryParameters(queryString));
		}
		// Handle the context of an executed operation chain
		Map operationContext = (Map) request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		if (operationContext != null) {
			MonitorService.get(rtx).track(pageId, operationContext);
			// Take link info from operation context
			linkId = BeanHelper.asString(operationContext.get("link"));
			// Unit parameter goes on the session context
			handleSubContextChanges(linkId, pageId, moduleContext, operationContext, sessionContext);

			MultiPageManagerService.MultiPageState multiPageState;
			// Page actions and multi-page handling are skipped when the page was replaced. In that
			// case no multi-page state is stored on the request.
			if (!Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.PAGE_REPLACED"))) {
				// Handle page actions
				handlePageActions(linkId, null, moduleContext, operationContext, sessionContext);
				// Handle cancel
				multiPageState = handleReachingFinalPage(pageService, moduleContext, operationContext, sessionContext);
				// Store
				request.setAttribute("com.cyderex.struts.MULTI_PAGE_STATE", multiPageState);
			}
			// Copy parameters from the context to the context unit parameter
			for (Iterator i = paramNames.iterator(); i.hasNext();) {
				String paramName = (String) i.next();
				Object value = operationContext.get(paramName);
				if (value != null) {
					if (LOG.isTraceEnabled()) {
						logTrace(paramName + "=" + computeLogMessage(value, WRGlobals.LOG_ABBREVIATE_WIDTH), mapping);
					}
					pageContext.put(paramName, value);
				}
			}
			// Copy preserved parameters from the context
			Set linkPreservedParams = ms.getLinkPreservedParameters();
			for (Iterator iterator = linkPreservedParams.iterator(); iterator.hasNext();) {
				String paramName = (String) iterator.next();
				Object value = operationContext.get(paramName);
				if (value != null) {
					if (LOG.isTraceEnabled()) {
						logTrace(paramName + "=" + computeLogMessage(value, WRGlobals.LOG_ABBREVIATE_WIDTH), mapping);
					}
					pageContext.put(paramName, value);
				}
			}

			if (linkId != null) {
				pageContext.put("link", linkId);
			}
			
			propagateNavigationContext(pageContext, operationContext);
			
			// The module context carried by the operation chain replaces the one read from the
			// request.
			moduleContext = (ModuleContext) operationContext.get("mc");
			ThreadLocalContext.setValue("mc", moduleContext);
		} else {
			Map tempContext = new HashMap();
			// Request parameters go in first, and existing page context values then overwrite
			// them.
			tempContext.putAll(requestReader.extractParameters());
			tempContext.putAll(pageContext);
			tempContext.put("sp", startPageId);
			String startModuleContext = getRequestAttributeOrParameter(request, "smc");
			if (!StringUtils.isBlank(startModuleContext)) {
				tempContext.put("smc", startModuleContext);
			} else {
				if (moduleContext != null && !moduleContext.isEmpty()) {
					tempContext.put("smc", moduleContext.toString());
				}
			}
			ScopedId actualPageTargetRef;
			if (startPageId != null) {
				// The start page is scoped by the start module context, which may be absent.
				actualPageTargetRef = ScopedId.of(startPageId, ObjectUtils.toString(tempContext.get("smc"), null));
			} else {
				actualPageTargetRef = null;
			}
			tempContext.put("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF", actualPageTargetRef);
			// Unit parameter goes on the session context
			handleSubContextChanges(linkId, pageId, moduleContext, tempContext, sessionContext);
			MultiPageManagerService.MultiPageState multiPageState;
			if (!Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.PAGE_REPLACED"))) {
				// Handle page actions
				handlePageActions(linkId, null, moduleContext, tempContext, sessionContext);
				// Handle cancel
				multiPageState = handleReachingFinalPage(pageService, moduleContext, tempContext, sessionContext);
				request.setAttribute("com.cyderex.struts.MULTI_PAGE_STATE", multiPageState);
			}
			// Copy parameters from the context to the context unit parameter
			for (Iterator i = paramNames.iterator(); i.hasNext();) {
				String paramName = (String) i.next();
				Object value = tempContext.get(paramName);
				if (value != null) {
					pageContext.put(paramName, value);
				}
			}
			// Copy preserved parameters from the context
			Set globalPreservedParameters = ms.getLinkPreservedParameters();
			for (Iterator iterator = globalPreservedParameters.iterator(); iterator.hasNext();) {
				String paramName = (String) iterator.next();
				Object value = tempContext.get(paramName);
				if (value != null) {
					pageContext.put(paramName, value);
				}
			}
			
			propagateNavigationContext(pageContext, tempContext);
			
			// Get the list of parameters we have to read from the request as session parameters
			List sessionParamIds = new ArrayList();
			// Add the parameters
			for (Iterator sessionParameterIterator = ms.getSessionParameters().iterator(); sessionParameterIterator
					.hasNext();) {
				ModelService.SessionParameter param = (ModelService.SessionParameter) sessionParameterIterator.next();
				sessionParamIds.add(param.id);
			}
			sessionParamIds = Collections.unmodifiableList(sessionParamIds);
			// Read them and update the session context
			sessionContext.putAll(requestReader.extractParameters(sessionParamIds));

		}

		request.setAttribute("mc", moduleContext);
		pageContext.put("mc", moduleContext);

		// Determine the page to go to computing conditions and groups when enabled by project
		if (pageService.isMasterPageService()) {
			// The target ref is always removed, even when the page is not replaced, so that it
			// does not reach page computation or the URL.
			ScopedId actualTargetRef = (ScopedId) pageContext.remove("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
			// When the master page resolves to a different page, the request is forwarded (not
			// redirected) to that page. PAGE_REPLACED then makes the next pass skip page actions.
			if (actualTargetRef != null && !actualTargetRef.getId().equals(pageId)) {
				pageContext.put("com.cyderex.rtx.PAGE_REPLACED", Boolean.TRUE);
				String targetPageId = actualTargetRef.getId();
				if (actualTargetRef.getModuleContextId() != null) {
					ModuleContext targetModuleContext = ModuleContext.provideNew(actualTargetRef.getModuleContextId(),
							rtx);
					request.setAttribute("mc", targetModuleContext);
					if (operationContext != null) {
						operationContext.put("mc", targetModuleContext);
					}
				}
				// Falls back to the page id when the page has no URL name. For example, id "p"
				// with extension ".do" gives "/p.do".
				String path = StringUtils.defaultIfEmpty(ms.getURLName(targetPageId), targetPageId);
				// Remove the current service from the service stack
				ThreadLocalContext.popService();

				return new ActionForward("/" + path + getURLExtension(servletContext), false);

			}
		}

		// Compute redirect/forward/ajax
		boolean forwardingFromOperation = forwarding && operationContext != null;

		boolean ajax; // flag for Ajax request
		boolean useSelectiveRefresh; // flag for chunks refresh
		boolean performRedirect; // redirect
		boolean useAjaxResponse;
		// A link ending in ".redirect" is the second leg of a redirect. It never redirects again
		// and never uses the Ajax response, so each logical navigation causes at most one
		// redirect.
		if (!StringUtils.endsWith(linkId, ".redirect")) {
			MultiPageManagerService.MultiPageState multiPageState = (MultiPageManagerService.MultiPageState) request.getAttribute("com.cyderex.struts.MULTI_PAGE_STATE");
			String initialStartPageId = (String) pageContext.get("sp");
			boolean asyncFlag = "true".equals(getRequestAttributeOrParameter(request, "async"));
			boolean ajaxFlag = "true".equals(getRequestAttributeOrParameter(request, "ajax"));
			boolean ajaxRefreshFlag = "true".equals(getRequestAttributeOrParameter(request, "ajaxRefresh"));
			boolean boxedFlag = isBoxedRequest(pageContext, request);
			boolean startPageChanged = Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY"));
			// A request counts as intra-page when it targets the start page and the start page did
			// not change, or when some multi-page pages were closed.
			boolean clientIntraPage = pageId.equals(initialStartPageId)
					&& (!startPageChanged || !multiPageState.getClosedPages().isEmpty());
			ajax = ajaxFlag;
			useSelectiveRefresh = ajaxFlag && ajaxRefreshFlag && clientIntraPage; 
			pageContext.put("ajax", ajaxFlag);
			pageContext.put("ajaxRefresh", useSelectiveRefresh);
			if (boxedFlag) {
				Object boxedValue  = pageContext.get("boxed");
				if ("true".equals(boxedValue)) {
					// The name uses the last six digits of the current millis, padded to at least
					// six. A clock value ending in 890123 gives "app890123".
					String timestamp = StringUtils.leftPad(Long.toString(System.currentTimeMillis()), 6, '0');
					String appName = "app" + timestamp.substring(timestamp.length() - 6, timestamp.length());
					pageContext.put("boxed", appName);					
				}
			}
			// A redirect happens only for an internal forward, or for an Ajax request whose
			// validation did not fail. It also requires that the request is not SOAP, not async
			// and not a selective refresh, and that no multi-page depth has been reached.
			performRedirect = (forwarding || (ajaxFlag && !validationFailed)) && !soapMode && !asyncFlag && !useSelectiveRefresh && multiPageState.getReachedPageDepth() == 0;

			request.setAttribute("com.cyderex.struts.REDIRECT", Boolean.valueOf(performRedirect));

			useAjaxResponse = ajax;
		} else {
			ajax = false;
			useSelectiveRefresh = false;
			performRedirect = false;
			useAjaxResponse = false;
		}

		// Normalize special context parameters that need it
		normalizeSpecialContextParameters(pageContext);

		// Update the session context for the current page
		updateSessionContext(pageContext, sessionContext, false, request, response);

		// Check if redirect required (when no computation has happened)
		Set initialPageContextParameters = Collections.EMPTY_SET;
		// Before redirecting, or before forwarding from an operation, the page is computed once in
		// refresh mode so that any context changes it makes end up in the URL.
		if (forwardingFromOperation || performRedirect) {
			// Save current parameters
			initialPageContextParameters = new HashSet(pageContext.keySet());
			initialPageContextParameters.removeAll(paramNames);
			// Check if computation could change the current context, so to compute the page
			pageContext.put("REFRESH_FORM_BEAN_MODE", Boolean.TRUE);
			try {
                // Each push is matched by a pop in finally, so the service stack stays balanced
                // when computation throws.
                ThreadLocalContext.pushService(pageId);
                pageService.computePage(pageContext, sessionContext);
				// In case of redirect, mark that normal mode is required
				pageContext.put("link", pageContext.get("link") + ".redirect");
			} finally {
				// Refresh mode must not leak into the real computation further down.
				pageContext.remove("REFRESH_FORM_BEAN_MODE");
				ThreadLocalContext.popService();
			}
		}

		// Calculate the last URL, including the link if any
		Set redirectParamNames = new HashSet(computeRedirectParameterNames(linkId, pageService, rtx));
		if (mpService != null) {
			redirectParamNames.addAll(computeRedirectParameterNames(linkId, mpService, rtx));
		}
		String lastURL = computeLastURL(pageContext, redirectParamNames, (performRedirect && useAjaxResponse), mapping, formBean, request);
		if (formBean != null) {
			formBean.set("lastURL", lastURL);
		}
		request.setAttribute("lastURL", lastURL);

		// Handle redirect
		if (performRedirect) {
			// Keep the redirect URL within the configured maximum length
			if (lastURL.length() > rtx.getConfiguration().getIntProperty("redirectURLMaxLength", 2045)) {
				// Place the query string in session
				httpSession.setAttribute(linkId + ".redirect", StringUtils.substringAfterLast(lastURL, "?"));
				// Compute shorter URL including only essential parameters
				Set lastURLParams = new HashSet();
				lastURLParams.add("link");
				lastURLParams.add("mc");
				lastURL = computeLastURL(pageContext, lastURLParams, useAjaxResponse, mapping, formBean, request);
			} else {
				httpSession.removeAttribute(linkId + ".redirect");
			}
			if (formBean != null) {
				formBean.set("lastURL", lastURL);
			}
			// Redirect and return
			logDebug("Redirecting to: " + lastURL, mapping);
			return Actions.newRedirect(lastURL, useAjaxResponse, request);
		}
		// Handle forward from operation to an internal page without redirect
		if (forwardingFromOperation) {
			for (Iterator iter = pageContext.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String param = (String) entry.getKey();
				// A ".prev" suffix is stripped before the check, so "x.prev" survives exactly when
				// "x" would.
				param = StringUtils.removeEnd(param, ".prev");
				// Only "ajax", redirect parameters and keys present before the refresh computation
				// are kept. Everything else is removed from the context.
				if ("ajax".equals(param) || redirectParamNames.contains(param) || initialPageContextParameters.contains(param)) {
					continue;
				}
				iter.remove();
			}
		}

		// Check for RTX forwarding (pass through)
		if (!ChainHelper.isRedirect(request)) {
			return ChainHelper.redirect(request, response, lastURL);
		}
		// The preferred locales are stored for localize, which picks the page locale from them.
		pageContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));

		// Create a local context for computing the page
		// If it is required to recompute it
		Map originalPageContext = ContextFactory.createNewLocalContext(pageContext);

		Object groupCtxParamValue = sessionContext.get("GroupCtxParam");
		// Compute the page
		try {
            ThreadLocalContext.pushService(pageId);
            pageService.computePage(pageContext, sessionContext);
		} finally {
			ThreadLocalContext.popService();
		}

		Object newGroupCtxParamValue = sessionContext.get("GroupCtxParam");
		// A change in GroupCtxParam during computation forces a second computation. The one
		// exception is a change from absent to "0", which counts as no change. For example, null
		// to "3" recomputes, while null to "0" does not.
		if (!ObjectUtils.equals(newGroupCtxParamValue, groupCtxParamValue) && !(groupCtxParamValue == null && "0".equals(newGroupCtxParamValue))) {
			logDebug("Group changed: recomputing the page", mapping);
			// Recomputation starts from the snapshot taken before the first computation, so values
			// from the discarded computation do not leak into the second one.
			pageContext = originalPageContext;
			pageContext.put("com.cyderex.rtx.CURRENT_GROUP_CHANGED", Boolean.TRUE);
			try {
                ThreadLocalContext.pushService(pageId);
                pageService.computePage(pageContext, sessionContext);
			} finally {
				pageContext.remove("com.cyderex.rtx.CURRENT_GROUP_CHANGED");
				ThreadLocalContext.popService();
			}
		}

		// Update the session context again after computation
		updateSessionContext(pageContext, sessionContext, true, request, response);

		// Localize page xml
		localize(pageContext, sessionContext, mapping, formBean, request, response);

		// Copy the context to the request
		request.setAttribute("com.cyderex.struts.PAGE_CONTEXT", pageContext);
		request.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);

		// Set the callback cookie
		CookiesHelper.setCallbackCookie(request, response);

		// Handle boxed (embedded) web applications
		if (isBoxedRequest(pageContext, request)) {
			request.setAttribute("com.cyderex.struts.USE_ABSOLUTE_URL", Boolean.TRUE);
		}

		// Determine forward path
		String viewPath = "/" + pageId;
		if (moduleContext != null) {
			viewPath += moduleContext.getJspPageContextSuffix();
		}
		if (useSelectiveRefresh) {
			viewPath += "_ajax";
		}
		viewPath += ".jsp";
		request.setAttribute("com.cyderex.struts.PAGE_CONTENT_JSP_KEY", viewPath);
		// Ajax responses always render through the shared Ajax JSP. The page JSP path is passed to
		// it in a request attribute.
		String path = useAjaxResponse ? "/_response_ajax.jsp" : viewPath;

		// Write a "Leaving ..." message to debug log
		logDebug("Page Forward: " + path, mapping);
		logDebug("================== Leaving Page Action ==================", mapping);

		return new ActionForward(path);
	}

	/**
	 * Possible redirect parameters
	 */
	private Set computeRedirectParameterNames(String linkId, RTXPageService pageService, RTXManager rtx) throws RTXException {
		// A null service, such as a missing master page, contributes no names.
		if (pageService == null) {
			return Collections.EMPTY_SET;
		}
		RTXParameterService pageParamService = rtx.getParameterService(pageService.getId());
		Set params = new HashSet();
		for (Iterator iter = pageParamService.getPreservedByFormsParameterGroups().iterator(); iter.hasNext();) {
			final Set names = (Set) iter.next();
			params.addAll(names);
		}
		for (Iterator unitIterator = pageService.getUnitIds().iterator(); unitIterator.hasNext();) {
			String unitId = (String) unitIterator.next();
			params.addAll(pageParamService.getContainerParameterNames(unitId));
		}
		if (pageService instanceof RTXLinkInfoProvider) {
			RTXLinkInfo linkInfo = ((RTXLinkInfoProvider) pageService).getLinkInfo();
			params.addAll(linkInfo.getPropagatedTargetParameterNames());
			params.addAll(linkInfo.getPreservedTargetParameterNames(false));
		}
		// The page of the current link leads to this
		if (linkId != null && rtx.serviceExists(linkId)) {
			RTXLinkInfo linkInfo = rtx.getLinkService(linkId).getLinkInfo();
			params.addAll(linkInfo.getPropagatedTargetParameterNames());
		}
		// Add explicit identifiers
		params.addAll(pageService.getAlternativeIds());
		// Add important parameters
		params.add("link");
		params.add("nav");
		params.add("so");
		params.add("mc");
		params.add("ajaxRefresh");
		return params;
	}

	/**
	 * Normalizes the async, ajax and ajaxRefresh flags of the page context.
	 */
	private void normalizeSpecialContextParameters(Map pageContext) {
		// Normalize async parameter
		normalizeBooleanParameter(pageContext, "async");

		// Normalize ajax parameter
		normalizeBooleanParameter(pageContext, "ajax");

		// Normalize ajaxRefresh parameter
		normalizeBooleanParameter(pageContext, "ajaxRefresh");
	}

	private void normalizeBooleanParameter(Map pageContext, String key) {
		Object value = pageContext.get(key);
		// Only the string "true" or Boolean.TRUE count as set. Any other value, including "false",
		// removes the key, so absence means false.
		if ("true".equals(value) || Boolean.TRUE.equals(value)) {
			pageContext.put(key, Boolean.TRUE);
		} else {
			pageContext.remove(key);
		}
	}

	/**
	 * Every key is copied even when null, which overwrites any value read from the request.
	 */
	private void propagateNavigationContext(Map pageContext, Map operationContext) {
		pageContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY"));
		pageContext.put("com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS", operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS"));
		pageContext.put("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF", operationContext.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF"));
		pageContext.put("sp", operationContext.get("sp"));
		pageContext.put("smc", operationContext.get("smc"));
		pageContext.put("com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY", operationContext.get("com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY"));
		pageContext.put("ajax", operationContext.get("ajax"));
		pageContext.put("ajaxRefresh", operationContext.get("ajaxRefresh"));
		pageContext.put("com.cyderex.rtx.PAGE_ACTIONS", operationContext.get("com.cyderex.rtx.PAGE_ACTIONS"));
		pageContext.put("com.cyderex.rtx.MULTI_PAGE_STATE_KEY", operationContext.get("com.cyderex.rtx.MULTI_PAGE_STATE_KEY"));
	}
	
	/**
	 * Localize.
	 */
	protected void localize(Map pageContext, Map sessionContext, ActionMapping mapping, WRPageFormBean formBean, HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		// Check if we have to restore the context, we have already localized and set the locale,
		// simply return.
		boolean restoreContext = Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"));

		// Determine the locale
		String pageId = getId(mapping);
		RTXLocalizationService i18nService = getRTXManager().getLocalizationService();
		Locale locale = i18nService.getDefaultLocale();
		if (LocalizationHelper.isModuleLocalized(pageId, pageContext, getRTXManager())) {
			locale = i18nService.getLocale((List) pageContext.get("USER_PREFERRED_LOCALES"), pageContext, sessionContext);
		}
		pageContext.put("com.cyderex.struts.LOCALE", locale);

		// Set the locale within the session and as request attribute, so its is usable also within Struts UI tags.
		request.getSession().setAttribute(org.apache.struts.Globals.LOCALE_KEY, locale);
		request.setAttribute("com.cyderex.struts.LOCALE", locale);
		response.setLocale(locale);
		// When restoring the context, the locale is still set but page XML is not localized again.
		if (restoreContext) {
			return;
		}

		FormHelper formHelper = new FormHelper(mapping, formBean, request, response, getServlet().getServletContext(), sessionContext);
		// Localize page XML
		formHelper.localize(locale, pageId, pageContext);
	}

	protected void updateSessionContext(Map pageContext, Map sessionContext, boolean computed, HttpServletRequest request, HttpServletResponse response) throws RTXException {
		super.updateSessionContext(pageContext, request, response);

		String pageId = (String) pageContext.get("com.cyderex.rtx.CURRENT_PAGE_ID");

		// The session context may be shared between concurrent requests of the same session, so
		// iteration and removal happen under its lock.
		synchronized (sessionContext) {
			for (Iterator i = sessionContext.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Object value = entry.getValue();
				if (!(value instanceof SessionBean)) {
					continue;
				}
				SessionBean bean = (SessionBean) value;
				// Beans not valid for this page are dropped from the session.
				if (!bean.isValid(pageId)) {
					i.remove();
					continue;
				}
				// Request-duration beans move into the page context only after computation, so
				// they live for this request alone.
				if (computed && bean.isRequestDuration()) {
					pageContext.put(entry.getKey(), value);
					// Remove the bean from the session scope
					i.remove();
					continue;
				}
			}
		}
	}
	
    protected String getLogQualifier(ActionMapping mapping) {
    	return LogHelper.getQualifier() + "[" + getId(mapping) + "]";
    }
}
