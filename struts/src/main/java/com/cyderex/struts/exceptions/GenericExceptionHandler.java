/*
 * Records the exception on the request and chooses where the request goes next. The exception is
 * stored under the Struts exception key, which is the first place ErrorInterpreter looks for it.
 * Requests flagged as SOAP or REST are sent to a fault forward. All other requests go to the error
 * page that the model service gives for the module named by the mapping parameter. For ajax
 * requests that page is not forwarded to directly: it is handed to the shared ajax response JSP
 * through request attributes.
 */
package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * Exception handler that forwards exceptions to the known
 * error pages (if set).
 */
public class GenericExceptionHandler 
extends ExceptionHandler {
    
	/** The log object for the class */
	protected static final Log LOG = LogFactory.getLog(GenericExceptionHandler.class);

	public ActionForward execute(Exception ex, ExceptionConfig ae,
			ActionMapping mapping, ActionForm formInstance,
			HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		// The helper is read from a servlet context attribute reached through the session, so this
		// call creates a session if there is none.
		HttpRequestHelper httpRequestHelper = getHttpRequestHelper(request);
		// Only the exact string "true", read by the helper from an attribute or a parameter,
		// selects the ajax path; any other value means a plain forward.
		boolean useAjaxResponse = "true".equals(httpRequestHelper
				.getRequestAttributeOrParameter(request, "ajax"));
		
		// Special processing for WR Security
		if(!useAjaxResponse && ex instanceof WRSecurityException) {
			//Response status is set to forbidden
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		
		// Store the exception
		request.setAttribute(Globals.EXCEPTION_KEY, ex);
		
		// Manage SOAP/REST requests
		if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"))) {
			LOG.error("An error occurred processing SOAP request", ex);
			// The mapping can be null here, so a fixed fault path is used when there is no mapping
			// or it has no "soapFault" forward.
			ActionForward forward = mapping != null ? mapping.findForward("soapFault") : null;
			if (forward == null) forward = new ActionForward("/soapFault.do");
			return forward;
		}
		else if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REST_MODE"))) {
			LOG.error("An error occurred processing REST request", ex);
			// Same fallback rule as the SOAP branch, using the "restFault" forward name and path.
			ActionForward forward = mapping != null ? mapping.findForward("restFault") : null;
			if (forward == null) forward = new ActionForward("/restFault.do");
			return forward;
		}
		
		// Obtain target module id
		String moduleId = getId(mapping, request);

		// Obtain appropriate error page to handle the exception
		try {
			LOG.error("An error occurred executing action for '" + moduleId + "'", ex);
			ServletContext servletContext = request.getSession()
			.getServletContext();
			RTXManager mgr = (RTXManager) servletContext
			.getAttribute("com.cyderex.struts.RTX");
			ModuleContext moduleContext = (ModuleContext) request
			.getAttribute("mc");
			// The lookup also uses the module context stored as "mc". A failure anywhere in this
			// block, such as a missing manager, is rethrown as a ServletException naming the
			// module.
			String errorPage = mgr.getModelService().getErrorPage(moduleId, moduleContext);
			if (useAjaxResponse) {
				request.setAttribute("com.cyderex.struts.PAGE_CONTENT_JSP_KEY", errorPage);
				request.setAttribute("com.cyderex.struts.MULTI_PAGE_STATE", ErrorMultiPageState.INSTANCE);
				// The error page is passed as the page content key, and the error multi-page state
				// is set along with it, so the ajax JSP renders that page.
				return new ActionForward("/_response_ajax.jsp", false);
			} else {
				return new ActionForward("/" + errorPage, false);
			}
		}
		catch (Exception e) {
			throw new ServletException("Unable to determine the error page for module "
					+ "'" + moduleId + "'", e);
		}
	}
	
	/**
	 * Obtain module or ajax action from mapping
	 */
	private String getId(ActionMapping mapping,
			HttpServletRequest request) {
		String parameter = (mapping != null ? mapping.getParameter() : null);
		// The check uses "> 0", so only an underscore after the first character splits the value.
		// For example "page7_ajax" becomes "page7", while "_x" stays unchanged.
		if (parameter != null && parameter.indexOf("_") > 0) {
			parameter = StringUtils.substringBefore(parameter, "_");
		}
		// An empty or null parameter yields a null module id.
		return StringUtils.defaultIfEmpty(parameter, null);
	}	
	
	private HttpRequestHelper getHttpRequestHelper(HttpServletRequest request) {
		return (HttpRequestHelper) request.getSession().getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
	}

}
