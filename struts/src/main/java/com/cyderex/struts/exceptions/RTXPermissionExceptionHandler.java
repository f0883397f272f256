package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.struts.HttpRequestHelper;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * Permission exception handler that computes the proper page 
 * to activate and then forward to prepareLogin action
 */
public class RTXPermissionExceptionHandler extends ExceptionHandler {

	public ActionForward execute(Exception ex, ExceptionConfig ae,
			ActionMapping mapping, ActionForm formInstance,
			HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		
		// Obtain target module id
		String moduleId = getId(mapping, request);

		// Forward to the login action
		try {
			// Store the exception
			request.setAttribute(Globals.EXCEPTION_KEY, ex);
			
			// Manage SOAP/REST requests
			if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"))) 
				return mapping.findForward("soapFault");
			if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REST_MODE"))) 
				return mapping.findForward("restFault");
			
			// Invalidate module accessibility in order to proceed to the actual login
			HttpSession session = request.getSession();
			// getSession() creates a session if none exists yet.
			ServletContext servletContext = session.getServletContext();
			HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
			Map sessionContext = requestHelper.locateSessionContext(session);
			// Module access is reset so the login flow re-evaluates it. This is skipped when there
			// is no session context.
			if (sessionContext != null) AccessibleModules.invalidate(sessionContext);

			// Obtain target page for login and redirect to the login action
			RTXManager mgr = (RTXManager) servletContext
			.getAttribute("com.cyderex.struts.RTX");
			ModuleContext moduleContext = (ModuleContext) request
			.getAttribute("mc");
			String loginPage = mgr.getModelService().getLoginPage(moduleId, moduleContext);
			// The login page reaches the prepareLogin action only through this request attribute.
			request.setAttribute("LOGIN_FORWARD_PARAMETER", loginPage);
			String urlExt = (String) servletContext
				.getAttribute("com.cyderex.struts.URL_EXT_KEY");
			// A null or empty extension defaults to ".do", giving "/prepareLogin.do".
			return new ActionForward("/prepareLogin" + StringUtils.defaultIfEmpty(urlExt, ".do"), false);
		}
		catch (Exception e) {
			throw new ServletException("Unable to determine the login page for protected module "
					+ "'" + moduleId + "'", e);
		}
	}
	
	/**
	 * Obtain module or ajax action from mapping
	 */
	private String getId(ActionMapping mapping, HttpServletRequest request) {
		// The mapping must not be null. Example: "page12_x" gives "page12", "_x" stays unchanged,
		// and an empty value gives null.
		String parameter = mapping.getParameter();
		if (parameter != null && parameter.indexOf("_") > 0) {
			parameter = StringUtils.substringBefore(parameter, "_");
		}
		return StringUtils.defaultIfEmpty(parameter, null);
	}

}
