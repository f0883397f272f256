/*
 * Handles session expiration by sending the user to the expire page with links back to a fallback
 * home page. The exception is stored on the request first, and SOAP or REST requests return the
 * matching fault forward. Otherwise the fallback model and home page come from the exception's
 * fallback siteview when it has one, or else from the current model and its default home.
 * createFallbackUrlBuilder then builds the home URL, which is split into a context URL and a
 * relative home path. Both are stored as request attributes for the expire page, which is
 * forwarded to either directly or through the ajax response JSP.
 */
package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXExpirationException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.Actions;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.Requests;
import com.cyderex.struts.URLFragmentsHelper;
import com.cyderex.struts.UriBuilder;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * Exception handler that forwards session expiration exceptions
 * to the expire page.
 */
public class RTXExpirationExceptionHandler extends
		ExceptionHandler {

	public ActionForward execute(Exception ex, ExceptionConfig ae,
			ActionMapping mapping, ActionForm formInstance,
			HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		
		// Obtain target module id
		String moduleId = getId(mapping, request);
		
		// Forward to the expire page
		try {
			// Store the exception
			request.setAttribute(Globals.EXCEPTION_KEY, ex);
			
			// Manage SOAP/REST requests
			if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"))) 
				return mapping.findForward("soapFault");
			// Unlike GenericExceptionHandler, these fault forwards come only from the mapping,
			// with no fixed fallback path.
			if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REST_MODE"))) 
				return mapping.findForward("restFault");
			
			// Check ajax request
			HttpRequestHelper httpRequestHelper = getHttpRequestHelper(request);
			// The same flag also makes the fallback URL host-absolute, since it is passed to
			// createFallbackUrlBuilder as hostAbsolute.
			boolean useAjaxResponse = "true".equals(httpRequestHelper.getRequestAttributeOrParameter(request, "ajax"));

			// Obtain origin and fallback siteview modelId and home pageId where to redirect
			RTXManager rtx = getRTXManager(request);
			
			// Initialize fallback modelId and homeId as null
			String modelId = null;
			String homeId = null;
			
			// Get the fallback siteview from the exception
			String fallbackSiteView = ex instanceof RTXExpirationException ? ((RTXExpirationException) ex).getFallbackSiteView() : null;
			// The fallback siteview has the form "model.siteview". It is split at the first dot
			// only, so "m1.sv.a" gives the model "m1" and the siteview "sv.a".
			if (fallbackSiteView != null) {
				// The fallback siteview was detected: obtain the fallback modelId and home pageId
				String[] parts = StringUtils.splitPreserveAllTokens(fallbackSiteView, ".", 2);
				modelId = parts[0];
				// The home page is looked up in the fallback model's own runtime manager, not in
				// the current one.
				homeId = rtx.getApplication().getRuntimeManager(modelId).getModelService().getHomePageBySiteView(parts[1]);
			}
			// This is true only when the exception gave no fallback siteview; the current model is
			// used in that case.
			if (modelId == null) {
				// If no fallback siteview is defined, reset the fallback model and home to the original ones
				modelId = rtx.getModelService().getModelId();
				homeId = null;
			}
			// Reached both without a fallback and when the fallback siteview has no home page;
			// both cases fall back to the model's default home page.
			if (homeId == null) {
				// If no fallback home page is defined, reset the fallback home to the siteview default one
				homeId = rtx.getApplication().getRuntimeManager(modelId).getModelService().getHomePage();
			}

			// Compute home page url and context url to be passed to the expire page
			UriBuilder fallbackUrlBuilder = createFallbackUrlBuilder(modelId, homeId, useAjaxResponse, request);
			// The same builder is reused: it is built once with the home path and once with path
			// "/", which yields the context URL.
			String fallbackUrl = fallbackUrlBuilder.build();
			fallbackUrlBuilder.setPath("/");
			String fallbackContextUrl = fallbackUrlBuilder.build();
			// The trailing slash makes the prefix removal below leave a path with no leading
			// slash. For example, "/app/home.do" minus "/app/" gives "home.do".
			if (fallbackContextUrl.length() > 0 && !fallbackContextUrl.endsWith("/")) fallbackContextUrl += '/';
			// If the context URL is not a prefix of the full URL, the full URL is kept as the home
			// path.
			String fallbackHomePath = StringUtils.removeStart(fallbackUrl, fallbackContextUrl);
			
			// Store attributes for use in the expire page
			request.setAttribute("fallbackContextUrl", fallbackContextUrl);
			request.setAttribute("fallbackHomePath", fallbackHomePath);
			
			// Obtain the expire page for the current module
			ModuleContext moduleContext = (ModuleContext) request.getAttribute("mc");
			// The expire page comes from the current model's service, even when a fallback model
			// was chosen.
			String expirePage = rtx.getModelService().getExpirePage(moduleId, moduleContext);
			if (useAjaxResponse) {
				request.setAttribute("com.cyderex.struts.PAGE_CONTENT_JSP_KEY", expirePage);
				request.setAttribute("com.cyderex.struts.MULTI_PAGE_STATE", ErrorMultiPageState.INSTANCE);
				return new ActionForward("/_response_ajax.jsp", false);
			}
			else {
				return new ActionForward("/" + expirePage, false);
			}
		}
		catch (Exception e) {
			// A failure in any step, including the fallback model lookups, is wrapped with the
			// module id in the message.
			throw new ServletException("Error handling expired session for request to '" + moduleId + "'", e);
		}
	}

	/**
	 * Obtain module or ajax action from mapping
	 */
	private String getId(ActionMapping mapping,
			HttpServletRequest request) {
		// The mapping is dereferenced without a null check. The id is derived by the same
		// underscore rule as in GenericExceptionHandler.
		String parameter = mapping.getParameter();
		if (parameter != null && parameter.indexOf("_") > 0) {
			parameter = StringUtils.substringBefore(parameter, "_");
		}
		return StringUtils.defaultIfEmpty(parameter, null);
	}
	
	private RTXManager getRTXManager(HttpServletRequest request) {
		return (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
	}
	
	private HttpRequestHelper getHttpRequestHelper(HttpServletRequest request) {
		return (HttpRequestHelper) request.getSession().getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
	}
	
	/**
	 * Builds the URL of the home page in the given model. It adds signing, the context path of a
	 * sub-model, and either a URL-fragment path or a page path with the URL extension.
	 */
	private UriBuilder createFallbackUrlBuilder(String modelId, String homeId, boolean hostAbsolute, HttpServletRequest request) throws RTXException, EncoderException {
		RTXManager rtx = getRTXManager(request).getApplication().getRuntimeManager(modelId);
		ModelService modelService = rtx.getModelService();
		ServletContext servletContext = request.getSession().getServletContext();
		Map sessionContext = getHttpRequestHelper(request).locateSessionContext(request);
		
		UriBuilder url = Requests.newUriBuilder(request);
		// A signer is used only if one is returned for the model's navigation security config.
		// When it is, the home page's parameter names are the ones signed.
		RTXSigner signer = Requests.getSigner(request, modelService.getNavigationSecurityConfig());
		if (signer != null) {
			url.setSigner(new DefaultUriSigner(signer, false));
			ModuleContext mc = (ModuleContext) request.getAttribute("mc");
			url.setSignedParameters(Actions.getParameterNames(homeId, mc, rtx));
		}

		// A sub-model is addressed under "/applicationName/modelName/", which also forces a
		// host-absolute URL whatever the caller asked for.
		if (modelService.isSubModel()) {
			RTXApplication application = rtx.getApplication();
			url.setContextPath("/" + application.getName() + "/" 
					+ application.getModelName(modelService.getModelId()) + "/");
			hostAbsolute = true;
		}
		boolean autoRedirect = Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REDIRECT"));
		// URL fragments are used only when the request is an auto-redirect and the servlet context
		// enables fragments; the path is then computed with an empty parameter map.
		if (autoRedirect && Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY"))) {
			url.setAbsolute(true);
			url.setPath(URLFragmentsHelper.computePath(homeId, servletContext, sessionContext, Collections.EMPTY_MAP));
		}
		else {
			// Boxed requests get an absolute URL even without fragments.
			if (isBoxedRequest(request)) url.setAbsolute(true);
			String urlExt = (String) servletContext
				.getAttribute("com.cyderex.struts.URL_EXT_KEY");

			// The page's URL name is used when it is not empty; otherwise the page id is used. For
			// example, page "p5" with no URL name and extension ".do" gives "/p5.do".
			url.setPath("/"
					+ StringUtils.defaultIfEmpty(modelService.getURLName(homeId),
							homeId) + urlExt);
		}
		url.setHostAbsolute(hostAbsolute);
		return url;
	}
	
	private boolean isBoxedRequest(HttpServletRequest request) {
		HttpRequestHelper httpRequestHelper = getHttpRequestHelper(request);
		// Any non-empty value of "boxed", read from an attribute or a parameter, marks the request
		// as boxed.
		String boxedValue = httpRequestHelper.getRequestAttributeOrParameter(request, "boxed");
		return !StringUtils.isEmpty(boxedValue);
	}

}
