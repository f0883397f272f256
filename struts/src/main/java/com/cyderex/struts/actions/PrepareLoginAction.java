/*
 * Copies the lastURL request attribute onto the form bean, then forwards to a view without
 * redirecting. The target is the AJAX response page when "ajax" is "true", otherwise the path held
 * in the LOGIN_FORWARD_PARAMETER attribute. That path is also exposed as the page content URL
 * attribute in both cases.
 */
package com.cyderex.struts.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrepareLoginAction extends AbstractWRAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String lastURL = (String) request.getAttribute("lastURL");
		
		// When the attribute is absent, the bean's lastURL property is left as it was.
		if (lastURL != null) {
			PropertyUtils.setProperty(form, "lastURL", lastURL);
		}

		logDebug("Preparing login for URL: " + lastURL,
				mapping);

		// Do we need to produce an AJAX response?
		boolean useAjaxResponse = "true".equals(getRequestAttributeOrParameter(
				request, "ajax"));

		String viewPath = (String) request.getAttribute("LOGIN_FORWARD_PARAMETER");
		
		request.setAttribute("com.cyderex.struts.PAGE_CONTENT_URL_KEY", viewPath);
        // For AJAX, the view path still reaches the response page through the page content URL
        // attribute set above.
        String path = useAjaxResponse ? "/_response_ajax.jsp" :
                                        "/" + viewPath;
        
        logDebug("Page Forward: " + path, mapping);
		logDebug(
				"================== Leaving Page Action ==================",
				mapping);

		// The second argument is false, so this is a server-side forward, not a redirect.
		return new ActionForward(path, false);

	}

}
