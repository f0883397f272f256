package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXAccessAware;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXExpirationException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MonitorService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.struts.Actions;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;
import com.cyderex.struts.WRGlobals;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;

/**
 * Struts action that runs a chain of operation units. Consecutive operations mapped to this same
 * class execute in one loop, sharing one operation context and one transaction helper.
 */
public class OperationAction extends AbstractWRAction {

	/**
	 * Execute the action. Gets the operation identifier from the given Action Mapping
	 * object, delegates the actual elaboration to the doExecute method and logs the
	 * elapsed execution time.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Timing starts before getId and is logged in finally, so failed chains are timed as well.
		// The time covers the whole chain.
		long t1 = System.currentTimeMillis();
		String operationId = getId(mapping);
		try {
			return doExecute(mapping, form, request, response);
		} finally {
			if (LOG.isInfoEnabled()) {
				long t2 = System.currentTimeMillis();
				logInfo("Operation action execution [first operation id=" + operationId + "] done in "
						+ (t2 - t1) + " ms", mapping);
			}
		}
	}

	private ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		logDebug("================== Entering Operation Action ==================",
				mapping);

		String operationId = getId(mapping);
		RTXManager rtx = getRTXManager();
		ModuleContext moduleContext = getModuleContext(request, mapping);
		// The module context is set thread-locally before any service runs, so services can read
		// it during the chain.
		ThreadLocalContext.setValue("mc", moduleContext);
		Map sessionContext = getSessionContext(request);
		request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);

		/*
		 * First step is to determine two operation services: 1) The opunitService, which
		 * is the operation unit that should be executed by the present action
		 * 2) The opContextService that contains useful methods and methods for dealing
		 * with the present first operation in a chain
		 */
		RTXOperationUnitService opUnitService = rtx.getOperationUnitService(operationId);
		RTXOperationContextService operationHelperService = rtx
				.getOperationContextService(operationId);

		// A secure operation cannot be accessed by an unsecure request at the start of a
		// chain
		boolean firstOperationOfChain = !Boolean.TRUE.equals(request
				.getAttribute("com.cyderex.struts.IN_OPERATION_CHAIN_KEY"));
		// The secure check applies only at the start of a chain. Later operations arrive inside a
		// request that already passed it and carries IN_OPERATION_CHAIN_KEY.
		boolean secure = operationHelperService.isSecure()
				|| (moduleContext != null && moduleContext.isSecure());
		if (secure && !Requests.isSecure(request) && firstOperationOfChain) {
			throw new WRSecurityException("Unable to access the secure operation '" + operationId
					+ "' with an unsecure HTTP request");
		}

		// A set of parameter names which are used by the controller (and not the model).
		Set containerParameterNames = new HashSet();

		// Check if we are already in an operation chain. In that case the operation
		// context,
		// collected from the HTTP request, is already built and attached to the HTTP
		// request
		Map operationContext = (Map) request
				.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		// The operation context is built only once per chain and stored as a request attribute, so
		// later actions in the same chain reuse it unchanged. containerParameterNames is filled
		// only in this branch.
		if (operationContext == null) {

			// If we get here then we are executing the first operation context and it has
			// to be constructed from the HTTP request
			logDebug("Preparing operation context", mapping);

			// Initialize the HTTP request reader
			HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
			RequestReader requestReader = newRequestReader(request, true, mapping);

			// Create the new operation context
			operationContext = ContextFactory.createNewLocalContext();

			// Store the HTTP request and response into the context
			operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
			// The request and response are stored under both key spellings so lookups by either
			// name succeed.
			operationContext.put("HTTP_SERVLET_REQUEST", request);
			operationContext.put("HTTP_SERVLET_RESPONSE", response);
			operationContext.put("http-servlet-request", request);
			operationContext.put("http-servlet-response", response);

			// Store the preferred locales into the context
			operationContext.put("USER_PREFERRED_LOCALES",
					EnumerationUtils.toList(request.getLocales()));

			// Check if request is ajax
			operationContext.put("ajax", Boolean
					.valueOf("true".equals(getRequestAttributeOrParameter(request,
							"ajax"))));
			operationContext.put("ajaxRefresh", Boolean
					.valueOf("true".equals(getRequestAttributeOrParameter(request,
							"ajaxRefresh"))));

			// Compute the start page and put it into the operation context
			String startPageId = httpRequestHelper.computeStartPage(request);
			operationContext.put("sp", startPageId);

			// An explicit "smc" in the request takes precedence over the current module context,
			// which is used only when non-empty.
			String startModuleContext = getRequestAttributeOrParameter(request,
					"smc");
			if (!StringUtils.isBlank(startModuleContext)) {
				operationContext.put("smc", startModuleContext);
			} else if (moduleContext != null && !moduleContext.isEmpty()) {
				operationContext.put("smc", moduleContext.toString());
			}

			ScopedId actualPageTargetRef;
			// ACTUAL_MASTER_PAGE_TARGET_REF is stored as null when no start page is known, so the
			// key is always present after this step.
			if (startPageId != null) {
				actualPageTargetRef = ScopedId.of(startPageId, ObjectUtils.toString(
						operationContext.get("smc"), null));
			} else {
				actualPageTargetRef = null;
			}
			operationContext.put("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF",
					actualPageTargetRef);

			// A list of parameter names which are specific to the web interface container
			// and not to the model
			containerParameterNames
					.addAll(operationHelperService
							.getContainerParameterNames(operationContext));

			// Get the model service
			ModelService ms = rtx.getModelService();

			// Extract the container specific parameters from the HTTP request
			operationContext.putAll(requestReader
					.extractParameters(containerParameterNames));

			// Extract the link preserved parameters from the HTTP request
			operationContext.putAll(requestReader.extractParameters(ms
					.getLinkPreservedParameters()));

			// Store the operation context into the HTTP request
			request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT", operationContext);

			// Extract the session parameters and add them into the session context
			List sessionParamIds = new ArrayList();
			// Only the ids of the session parameters are collected here. Their request values go
			// into the session context, not the operation context.
			for (Iterator iterator = ms.getSessionParameters().iterator(); iterator
					.hasNext();) {
				ModelService.SessionParameter parameter = (ModelService.SessionParameter) iterator
						.next();
				sessionParamIds.add(parameter.id);
			}
			sessionParamIds = Collections.unmodifiableList(sessionParamIds);
			sessionContext.putAll(requestReader.extractParameters(sessionParamIds));

			operationContext.put("mc", moduleContext);
			request.setAttribute("mc", moduleContext);

		}

		// Add the parameters stored as request attribute, if any
		Map requestParameters = (Map) request
				.getAttribute("com.cyderex.rtx.REQUEST_PARAMETERS");
		// Parameters handed over as a request attribute are merged after the context is built, so
		// they override values read from the HTTP request. The attribute is removed so a later
		// action in the same chain does not apply them again.
		if (requestParameters != null) {
			operationContext.putAll(requestParameters);
			request.removeAttribute("com.cyderex.rtx.REQUEST_PARAMETERS");
		}

		String lastURL;

		// If we are at the start of a chain or not
		if (firstOperationOfChain) {

			// Read the cookies
			CookiesHelper.readCookies(request, rtx);

			// Flag telling whether the operation uses the secure schema
			operationContext
					.put("com.cyderex.rtx.USE_SECURE_SCHEMA", Boolean.valueOf(secure));

			storeRemoteAddress(operationContext, request);

			// Compute the last URL
			lastURL = computeLastURL(operationContext, containerParameterNames, false,
					mapping, form, request);
			request.setAttribute("lastURL", lastURL);
			logDebug("lastURL: " + lastURL, mapping);

			// Check if the subcontexts are valid
			if (!((SubContextManagerService) rtx.getService("_subContextManager",
					SubContextManagerService.class)).isContextValid(
					operationContext, sessionContext))
				throw new RTXExpirationException(
						"Request references an invalid or expired session",
						(String) operationContext.get("fllbck"));

			// Check access right for the operation
			operationHelperService.checkAccessRights(operationContext, sessionContext);

			// Add the current link and outgoing link to the link history
			String link = (String) operationContext.get("link");
			if (link == null)
				link = getHttpRequestHelper().getNavigatedLinkId(request);

			// An empty "cmplink" value is treated as no companion link.
			String companionLink = StringUtils.defaultIfEmpty(getHttpRequestHelper()
					.getRequestAttributeOrParameter(request, "cmplink"),
					null);
			// The history is copied into a new LinkedHashSet and stored unmodifiable, so sets
			// already held elsewhere are never changed. Insertion order is kept and duplicate link
			// ids are ignored. Link "a" with companion "b" is stored as "a+b".
			if (link != null) {
				Set linkHistory = (Set) operationContext
						.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
				linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory)
						: new LinkedHashSet();
				if (companionLink != null) {
					linkHistory.add(link + "+" + companionLink);
				} else
					linkHistory.add(link);
				// The following link is added only when the navigated link is a registered
				// service.
				if (rtx.serviceExists(link)) {
					String followingLink = rtx.getLinkService(link)
							.getFollowingLink();
					if (followingLink != null)
						linkHistory.add(followingLink);
				}
				operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY",
						Collections.unmodifiableSet(linkHistory));
			}

			// Handle subcontext changes
			handleSubContextChanges(link, operationId, moduleContext, operationContext,
					sessionContext);

		}

		// Store the boolean flag telling that security rights were checked on this
		// request chain
		request.setAttribute("com.cyderex.struts.SECURITY_CHECKED_KEY", Boolean.TRUE);

		// Manage transactions through the TransactionHelper helper class
		TransactionHelper txHelper = new TransactionHelper(operationContext,
				sessionContext, rtx);

		// The action forward to the next service
		ActionForward forward = null;

		try {

			/*
			 * Execute the operation chain: each operation either redirects, continues
			 * with a following operation handled by this same action class, or ends
			 * with a forward to the next service
			 */
			ModuleConfig moduleConfig = mapping.getModuleConfig();
			// Chain loop. A "redirect." result returns at once. A next operation mapped to this
			// same action class runs in this loop. Anything else becomes a forward and ends the
			// loop.
			while (true) {
				String resultCode = executeOperation(opUnitService, moduleContext,
						request, operationContext, sessionContext, txHelper);
				if (resultCode.startsWith("redirect.")) {
					// Redirect
					String redirectURL = StringUtils.removeStart(resultCode,
							"redirect.");
					boolean redirectAjax = "true".equals(getRequestAttributeOrParameter(
							request, "ajax"));
					return Actions.newRedirect(redirectURL, redirectAjax,
							request);
				} else {
					// An operation may replace "mc" in the operation context, so it is re-read
					// after every step and copied to both the request and the thread-local context
					// before the next service is resolved.
					moduleContext = (ModuleContext) operationContext.get("mc");
					request.setAttribute("mc", moduleContext);
					ThreadLocalContext.setValue("mc", moduleContext);
					// Compute the next service to execute
					RTXService nextService = getNextServiceToExecute(opUnitService,
							resultCode, operationContext, sessionContext, request);

					// If the next service to execute is another operation, then go on
					// with the next step of the loop
					if (nextService instanceof RTXOperationUnitService
							&& checkActionClass((RTXOperationUnitService) nextService,
									this.getClass(), moduleConfig, moduleContext)) {
						opUnitService = (RTXOperationUnitService) nextService;
						continue;
					}

					if (nextService instanceof RTXOperationUnitService)
						request.setAttribute("com.cyderex.struts.IN_OPERATION_CHAIN_KEY", Boolean.TRUE);
					forward = getActionForward(nextService, resultCode, request,
							moduleConfig);
					break;
				}

			}// while

		} catch (Exception e) {
			// Let the transaction helper handle the current transaction
			txHelper.handleTransactionOnException(e);

			// If a permission denied exception is among the causes, throw it
			if (!(e instanceof RTXPermissionException)) {
				// If a permission denial is nested anywhere in the cause chain, it is rethrown in
				// place of its wrapper so callers see it as an access failure. When no such cause
				// exists, indexOfThrowable yields -1, the array lookup throws, and the catch
				// leaves pe null so the original exception is rethrown.
				RTXPermissionException pe = null;
				try {
					int index = ExceptionUtils.indexOfThrowable(e,
							RTXPermissionException.class);
					pe = (RTXPermissionException) ExceptionUtils.getThrowables(e)[index];
				} catch (Throwable t) {
					pe = null;
				}
				if (pe != null) {
					throw pe;
				}
			}
			throw e;
		} finally {

			// Update the session context
			boolean save = updateSessionContext(operationContext, request, response);

			// Invalidate the http session if asked by the means of a parameter
			if (forward == null
					&& Boolean.TRUE
							.equals(request.getAttribute("com.cyderex.rtx.STATELESS_REQUEST")))
				invalidateSession(request);
			else if (forward != null && save) {
				// Redirect to the forward path
				UriBuilder redirectUrl = Requests.newUriBuilder(request, secure);
				redirectUrl.setAbsolute(true);
				redirectUrl.setPath(forward.getPath());
				boolean redirectAjax = "true".equals(getRequestAttributeOrParameter(
						request, "ajax"));
				forward = Actions.newRedirect(redirectUrl.build(), redirectAjax, request);
			}

			logDebug("================== Leaving Operation Action ==================",
					mapping);
		}

		return forward;
	}

	/**
	 * Performs an RTX operation and returns its result code.
	 * 
	 * @param opUnitService
	 * @param moduleContext
	 * @param request
	 * @param operationContext
	 * @param sessionContext
	 * @param txHelper
	 * @throws Exception
	 */
	private String executeOperation(RTXOperationUnitService opUnitService,
			ModuleContext moduleContext, HttpServletRequest request,
			Map operationContext, Map sessionContext, TransactionHelper txHelper)
			throws Exception {

		RTXManager rtx = getRTXManager();
		String operationId = opUnitService.getId();
		try {

			// The service id pushed here is popped in the finally block, so the thread-local stack
			// stays balanced even when the operation throws.
			ThreadLocalContext.pushService(operationId);
			RTXOperationContextService operationHelperService = getRTXManager()
					.getOperationContextService(operationId);
			String link = (String) operationContext.get("link");
			if (link == null)
				link = getHttpRequestHelper().getNavigatedLinkId(request);

			//Set the operation service in landmark operation and set the link history to enter
			if (link == null && operationContext.get("so") == null) {

				String landmarkLinkId = operationId + ".link";
				if (rtx.serviceExists(landmarkLinkId)
						&& rtx.getLinkService(landmarkLinkId).getLinkInfo()
								.isLandmarkLink()) {
					operationContext.put("so", operationId);

					Set linkHistory = (Set) operationContext
							.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
					linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory)
							: new LinkedHashSet();
					linkHistory.add(landmarkLinkId);
					operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY",
							Collections.unmodifiableSet(linkHistory));

				}

				else {
					Set linkHistory = (Set) operationContext
							.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
					if (linkHistory == null || linkHistory.isEmpty()) {
						linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory)
								: new LinkedHashSet();
						linkHistory.add(operationId + ".enter");
						operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY",
								Collections.unmodifiableSet(linkHistory));
					}
				}
			}

			// Manage transactions through the TransactionHelper helper class
			txHelper.handleTransactionBeforeExecution(link, opUnitService);

			// Check that this operation service has the right to be executed
			if ((opUnitService instanceof RTXAccessAware)
					&& !((RTXAccessAware) opUnitService).isAccessible(operationContext,
							sessionContext)) {
				throw new RTXPermissionException("Access denied",
						opUnitService.getId(), opUnitService.getId());
			}

			// Handle the page actions belonging to the link
			handlePageActions(link, null, moduleContext, operationContext,
					sessionContext);

			// Compute context, execute the operation service, compute the result and
			// extract the result bean
			Object resultBean;
			logDebug("Preparing the context before execution of operation: " + operationId);
			// The context is prepared before execute, and the result bean is merged back by
			// computeNewContext before the result code is read.
			operationHelperService.precomputeContext(operationContext, sessionContext);

			if (LOG.isTraceEnabled()) {
				for (Iterator i = operationContext.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					logTrace(entry.getKey() + "=" + computeLogMessage(entry.getValue(), WRGlobals.LOG_ABBREVIATE_WIDTH));
				}
			}

			logDebug("Executing the operation service for '" + operationId + "'");

			long t1 = System.currentTimeMillis();
			MonitorService.get(rtx).track(operationId, operationContext);
			resultBean = opUnitService.execute(operationContext, sessionContext);
			if (opUnitService.getLog().isInfoEnabled()) {
				long deltaTime = System.currentTimeMillis() - t1;
				// Execution time is logged only when it reaches the configured threshold.
				if (deltaTime >= LogHelper.getLogExecutionTimeThreshold())
					opUnitService.logInfo("Execution done in " + deltaTime + " ms");
			}

			logDebug("Computing the new context after operation '" + operationId + "' execution");
			operationHelperService.computeNewContext(resultBean, operationContext,
					sessionContext);
			if (LOG.isTraceEnabled()) {
				for (Iterator i = operationContext.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					logTrace(entry.getKey() + "=" + computeLogMessage(entry.getValue(), WRGlobals.LOG_ABBREVIATE_WIDTH));
				}
			}

			// A null bean or a null "resultCode" property stops the chain with an RTXException,
			// since no next service can be chosen.
			if (resultBean == null) {
				RTXException e = new RTXException("[" + operationId + "]" + opUnitService.getClass()
						+ ".execute() returned a null bean");
				logError("Unable to compute the next service to execute", e);
				throw e;
			}
			String resultCode = (String) PropertyUtils.getProperty(resultBean,
					"resultCode");
			logDebug("resultCode=" + resultCode);
			if (resultCode == null) {
				RTXException e = new RTXException(opUnitService.getClass()
						+ ".execute() returned a bean with resultCode=null");
				logError("Unable to determine the next service to execute", e);
				throw e;
			}

			// The transaction helper may rewrite the result code, and its value is the one
			// returned.
			resultCode = txHelper.handleTransactionAfterExecution(resultCode,
					operationHelperService);

			// update module context info
			request.setAttribute("mc", operationContext.get("mc"));
			return resultCode;

		} finally {

			// Pop the serviceId in the threadlocal context
			ThreadLocalContext.popService();

		}

	}

	/**
	 * Computes the next service to execute given the result code produced by the
	 * operation service.
	 * 
	 * @param opUnitService
	 * @param resultCode
	 * @param operationContext
	 * @param sessionContext
	 * @param request
	 * @throws RTXException
	 */
	private RTXService getNextServiceToExecute(RTXOperationUnitService opUnitService,
			String resultCode, Map operationContext, Map sessionContext,
			HttpServletRequest request) throws RTXException {
		RTXManager mgr = getRTXManager();
		RTXService nextService = null;

		// Only "success", "error" and codes with a "success." or "error." prefix follow the
		// primary outgoing link. If that yields no registered target, the start page is used
		// instead. An explicit ACTUAL_MASTER_PAGE_TARGET_REF overrides the "sp"/"smc" values.
		if (resultCode.equals("success") || resultCode.equals("error")
				|| resultCode.startsWith("success.") || resultCode.startsWith("error.")) {

			// Try to jump to the target of the outgoing link
			RTXOperationContextService opHelper = mgr
					.getOperationContextService(opUnitService.getId());
			String linkId = opHelper.getPrimaryOutgoingLink(resultCode);
			// Get the outgoing link
			if (!StringUtils.isBlank(linkId)) {
				String targetId = mgr.getLinkService(linkId).getLinkInfo(
						operationContext).getTargetId();
				if (mgr.serviceExists(targetId))
					nextService = mgr.getService(targetId);
			}

			//In case there is no outgoing set the start page is set
			String startPageId = BeanHelper.asString(operationContext
					.get("sp"));
			if (nextService == null && startPageId != null
					&& mgr.serviceExists(startPageId)) {
				String startModuleContext = BeanHelper.asString(operationContext
						.get("smc"));

				restoreSubContexts(operationContext, sessionContext);

				if (operationContext.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF") != null) {
					ScopedId startPageRef = (ScopedId) operationContext
							.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
					startPageId = startPageRef.getId();
					startModuleContext = startPageRef.getModuleContextId();
				}

				handleImplicitPageActions(startPageId, ModuleContext.provideNew(
						startModuleContext, mgr), operationContext, sessionContext);
				// "mc" is switched only when a start module context is known. Otherwise the
				// current one is kept.
				if (!StringUtils.isBlank(startModuleContext)) {
					operationContext.put("mc", ModuleContext.provideNew(
							startModuleContext, mgr));
				}
				nextService = mgr.getService(startPageId);
			}
		}
		// "forward.page1" names the service "page1" directly. An id that is not a registered
		// service leaves the result null.
		if (nextService == null && resultCode.startsWith("forward.")) {
			resultCode = resultCode.substring("forward.".length());
			if (mgr.serviceExists(resultCode)) {
				nextService = mgr.getService(resultCode);
			}
		}
		return nextService;
	}

	/**
	 * Compute the forward to be executed by the controller. This forward may pass to a
	 * dynamic page or to a further operation unit.
	 * 
	 * @param nextService
	 * @param resultCode
	 * @param request
	 * @param moduleConfig
	 * @throws RTXException
	 */
	private ActionForward getActionForward(RTXService nextService, String resultCode,
			HttpServletRequest request, ModuleConfig moduleConfig) throws RTXException {
		ActionForward forward = null;
		if (nextService != null) {
			ModelService ms = nextService.getManager().getModelService();
			// The service's URL name is preferred, falling back to its id. A URL name "home" gives
			// "/home" followed by the servlet's URL extension.
			String path = StringUtils.defaultIfEmpty(ms.getURLName(nextService.getId()),
					nextService.getId());
			forward = new ActionForward("/" + path + getURLExtension(getServlet().getServletContext()));
		} else {
			// With no next service, "error" maps to the configured fault forward only in SOAP or
			// REST mode. Otherwise it, and plain "success", give a null forward.
			if ("error".equals(resultCode)) {
				if (Boolean.TRUE.equals(request
						.getAttribute("com.cyderex.struts.SOAP_MODE")))
					forward = (ActionForward) moduleConfig.findForwardConfig("soapFault");
				else if (Boolean.TRUE.equals(request
						.getAttribute("com.cyderex.struts.REST_MODE")))
					forward = (ActionForward) moduleConfig.findForwardConfig("restFault");
			}
			if (resultCode != null && !"success".equals(resultCode)
					&& !"error".equals(resultCode)) {
				if (resultCode.startsWith("success.")
						|| resultCode.startsWith("error.")
						|| resultCode.startsWith("forward.")) {
					// Only the first dot-separated prefix is stripped: "error.page2" becomes
					// "page2", and "forward.a.b" becomes "a.b".
					resultCode = StringUtils.substringAfter(resultCode, ".");
				}
				forward = new ActionForward("/" + getPath(resultCode)
						+ getURLExtension(getServlet().getServletContext()));
			}
		}
		return forward;
	}

	/**
	 * Determines if a given operation unit service is defined for the specified action
	 * class. If so, then further operation unit services will be executed internally, by
	 * the same action. Otherwise, the next operation unit service is directed to another
	 * action (yet corresponding to the same operation unit service) and the whole
	 * operation chain continues in the new action.
	 * 
	 * @param opUnitService
	 * @param clazz
	 */
	private boolean checkActionClass(RTXOperationUnitService opUnitService, Class clazz,
			ModuleConfig moduleConfig, ModuleContext moduleContext) {
		// The lookup tries "/<id>" first, then "/operation_<id>" plus the module context suffix.
		// Only an exact class-name match keeps the next operation in this action's loop.
		ActionConfig actionConfig = moduleConfig.findActionConfig("/" + opUnitService.getId());
		if (actionConfig == null) {
			String path = "/operation_" + opUnitService.getId() + getModuleContextSuffix(moduleContext);
			actionConfig = moduleConfig.findActionConfig(path);
		}
		if (actionConfig == null || !clazz.getName().equals(actionConfig.getType()))
			return false;
		return true;
	}

	/**
	 * With a context value "x" under key "_", the suffix is "_x". A null context or a blank value
	 * gives "".
	 */
	private String getModuleContextSuffix(ModuleContext moduleContext) {
		if (moduleContext != null) {
			String suffix = moduleContext.getContextValue("_");
			if (!StringUtils.isBlank(suffix)) {
				return "_" + suffix;
			}
		}
		return "";
	}

	protected boolean updateSessionContext(Map operationContext,
			HttpServletRequest request, HttpServletResponse response) throws RTXException {
		super.updateSessionContext(operationContext, request, response);

		HttpSession session = request.getSession();
		Map sessionContext = getHttpRequestHelper().locateSessionContext(session);

		// Both INVALIDATE_SESSION and CLEAR_SESSION discard every sub-context before cleanup. The
		// cleanup result is the flag that makes doExecute turn the forward into a redirect.
		if (Boolean.TRUE.equals(operationContext.get("INVALIDATE_SESSION"))
				|| (Boolean.TRUE.equals(operationContext.get("CLEAR_SESSION")))) {

			RTXManager rtxManager = getRTXManager();
			SubContextManagerService subContextManager = (SubContextManagerService) rtxManager
					.getService("_subContextManager", SubContextManagerService.class);
			subContextManager.discardAllSubContexts(operationContext, sessionContext);

		}

		// After discarding the sub-contexts, clean up the session context
		return cleanupSessionContext(operationContext, sessionContext, request, response);
	}

	/**
	 * These overloads check the level first so the message, prefixed with the log qualifier, is
	 * built only when it will be logged.
	 */
	protected void logDebug(String message) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(LogHelper.getQualifier() + message);
		}
	}

	protected void logTrace(String message) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(LogHelper.getQualifier() + message);
		}
	}

	protected void logInfo(String message) {
		if (LOG.isInfoEnabled()) {
			LOG.info(LogHelper.getQualifier() + message);
		}
	}

	protected void logError(String message, Throwable throwable) {
		if (LOG.isErrorEnabled()) {
			LOG.error(LogHelper.getQualifier() + message, throwable);
		}
	}

	
}
