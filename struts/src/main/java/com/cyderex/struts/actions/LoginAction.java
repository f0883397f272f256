/*
 * Reads the user name, password and lastURL from the form bean, clears the password on the bean,
 * and rejects a missing or non-local lastURL before doing anything else. When the
 * disableLoginAction configuration flag is set it redirects straight to lastURL. Otherwise it
 * copies the link-preserved parameters found in lastURL's query string into request attributes and
 * builds a fresh operation context. It logs in only for a non-blank user name, then stores the
 * context in the session and redirects to lastURL. isLocalURL is the only check on where the
 * redirect may point.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.struts.Actions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends AbstractWRAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		logDebug(
				"================== Entering Login Action ==================",
				mapping);

		request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);

		if (form == null) {
			throw new ServletException("Missing form bean");
		}

		String username = BeanUtils.getProperty(form, "userName");
		// Both values are read before the password is cleared, so the local variable still holds
		// it for performLogin while the form bean no longer does.
		String password = BeanUtils.getProperty(form, "password");

		// clear the password
		BeanUtils.setProperty(form, "password", null);

		String lastURL = BeanUtils.getProperty(form, "lastURL");
		logDebug("lastURL: " + lastURL, mapping);

		// This null check has to come first because isLocalURL calls trim() on the URL and would
		// throw a NullPointerException on null.
		if ( lastURL == null ) {
			throw new ServletException("Missing lastURL form bean property");
		}

		if ( !isLocalURL(lastURL, request) ) {
			throw new ServletException("Invalid lastURL form bean property");
		}

		// With this flag set, the lastURL checks still apply, but parameter copying, login and the
		// session update are all skipped.
		if ( getRTXManager().getConfiguration().getBooleanProperty("disableLoginAction") ) {
		        return Actions.newRedirect(response.encodeURL(lastURL), false, request);
		}

		// copy the link preserved parameters from the lastURL to the request
		// attributes

		if ( ! StringUtils.isBlank(lastURL) ) {
			// Only names listed as link-preserved are copied, and only when lastURL's query
			// carries a non-null value for them; blank names are ignored.
			Map lastURLParams = this.getHttpRequestHelper()
					.extractQueryParameters(lastURL);
			Set linkPreservedParams = this.getRTXManager().getModelService()
					.getLinkPreservedParameters();

			for ( Iterator i = linkPreservedParams.iterator(); i.hasNext(); ) {
				String key = (String) i.next();
				if ( !StringUtils.isBlank(key) ) {
					Object value = lastURLParams.get(key);
					if ( null != value ) {
						request.setAttribute(key, value);
					}
				}
			}
		}

		logDebug("Redirecting to: " + lastURL, mapping);

		// Creates a new HTTP request operation context
		Map operationContext = ContextFactory.createNewLocalContext();
		// The request and response are stored under two spellings of each key, so code reading
		// either spelling finds them.
		operationContext.put("HTTP_SERVLET_REQUEST", request);
		operationContext.put("HTTP_SERVLET_RESPONSE", response);
		operationContext.put("http-servlet-request", request);
		operationContext.put("http-servlet-response", response);
		operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));

		Map sessionContext = getSessionContext(request);

		// Performs login
		if ( !StringUtils.isBlank(username) ) {

			// Reached only for a non-blank user name; with a blank one the remember flag, the
			// session update and the redirect still happen.
			RTXAuthenticationService authService = this.getRTXManager()
					.getAuthenticationService();

			authService.performLogin(username, password, operationContext,
					sessionContext);

		}

		// Looks for remember credential flag form property
		if ( "true".equals(BeanHelper.asString(BeanUtils.getProperty(form,
				"rememberCredentials"))) ) {
			// The flag is set only when the property's string form equals "true" exactly, so
			// "TRUE" or "yes" leave it unset.
			operationContext.put(
					"com.cyderex.rtx.REMEMBER_CREDENTIAL",
					Boolean.TRUE);
		}

		// Stores new context values into the session
		updateSessionContext(operationContext, request, response);

		logDebug(
				"================== Leaving Login action ==================",
				mapping);

		return Actions.newRedirect(response.encodeURL(lastURL), false, request);
	}

	private static boolean isLocalURL(String url, HttpServletRequest request) {
		String trimmed = url.trim();
		if ( trimmed.startsWith("//") || trimmed.startsWith("\\") || trimmed.startsWith("/\\") ) {
			return false;
		}
		try {
			URI uri = new URI(trimmed);
			if ( uri.getScheme() == null && uri.getRawAuthority() == null ) {
				return true;
			}
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch ( URISyntaxException e ) {
			// Used when the string is not a valid URI, for example "/a b:c" with its space. It
			// counts as local if it has no colon, or if a '/', '?' or '#' comes before the first
			// colon. In "/a b:c" the '/' at 0 precedes the colon at 4, so it passes; in "x:y z"
			// there is no such character, so it fails.
			int colon = trimmed.indexOf(':');
			int end = StringUtils.indexOfAny(trimmed, "/?#");
			return colon == -1 || (end != -1 && end < colon);
		}
	}

}
