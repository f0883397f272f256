/*
 * Serves the administration page: it sets the request attributes the page needs, logs out on the
 * "logout" link, and sends any request without a "logon" session attribute to the "login" forward
 * after checking the form's credentials against the model service's admin-area properties. A
 * logged-in request builds a fresh list of sections. A non-blank link id is offered to each
 * section in turn until one handles it, and the browser is then redirected back to the page unless
 * the "handleLinkFailed" request attribute is set. Otherwise every section left in the list
 * computes its contents and the "success" forward renders them.
 */
package com.cyderex.struts.admin;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.PasswordHelper;
import com.cyderex.struts.Actions;
import com.cyderex.struts.Requests;
import com.cyderex.struts.actions.AbstractWRAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The Administration Action.
 */
public class AdminAction extends AbstractWRAction {

	/**
	 * Builds a new list on each call, so sections keep no state between requests; the localization
	 * section is added only when bundles are stored in the database, so its link and contents
	 * exist only then.
	 */
	private List getSections(ActionMapping mapping) throws RTXException {
		List sections = new ArrayList();
		RTXManager rtx = getRTXManager();
		sections.add(new GeneralSection(this, mapping, rtx));
		sections.add(new ProtectionSection(this, mapping, rtx));
		if ("database".equals(rtx.getLocalizationService().getBundleStorageType())) {
			sections.add(new LocalizationSection(this, mapping, rtx));
		}
		return sections;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logDebug("================== Entering Administration Action ==================", mapping);

		ServletContext servletContext = getServlet().getServletContext();
		// If the built root URI lacks a trailing slash one is appended, so the page can join
		// relative paths to "wrBaseURI" directly.
		String baseUri = Requests.newUriBuilder(request).setPath("/").setAbsolute(true).build();
		request.setAttribute("wrBaseURI", baseUri.endsWith("/") ? baseUri : baseUri + "/");
		AdminFormBean bean = (AdminFormBean) form;
		request.setAttribute("applicationName", getRTXApplication().getName());
		String linkId = getHttpRequestHelper().getNavigatedLinkId(request);

		// Logout only drops the "logon" flag and redirects to the action's own path; the session
		// itself is kept.
		if ("logout".equals(linkId)) {
			HttpSession session = request.getSession();
			session.removeAttribute("logon");
			return Actions.newRedirect(response.encodeURL(mapping.getPath() +
					getURLExtension(servletContext)), false, request);
		}

		// Everything below needs a logged-in session; checkLogin may log in from the submitted
		// form during this same request.
		if (!checkLogin(request, response, bean)) {
			return mapping.findForward("login");
		}
		String pageExt = (String) request.getSession().getServletContext()
				.getAttribute("com.cyderex.struts.URL_EXT_KEY");
		// For example, a mapping path "/admin" and an extension ".do" give "admin.do".
		String path = StringUtils.removeStart(mapping.getPath(), "/") + pageExt;
		request.setAttribute("adminPath", path);
		List sections = getSections(mapping);

		// A handling section is removed from the list so it is not computed twice; the redirect
		// after a handled link makes the page load again through a plain request.
		if (!StringUtils.isBlank(linkId)) {
			for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
				AdminSection section = (AdminSection) iterator.next();
				if (section.handleLink(linkId, request, bean)) {
					iterator.remove();
					break;
				}
			}

			// When the flag is set the request falls through, so the page is rendered with any
			// error a section stored in its bean.
			if (!Boolean.TRUE.equals(request.getAttribute("handleLinkFailed")))
				return Actions.newRedirect(response.encodeURL(mapping.getPath() + getURLExtension(servletContext)), false, request);
		}

		for (Iterator i = sections.iterator(); i.hasNext();) {
			((AdminSection) i.next()).computeContents(request, bean);
		}
		logDebug("================== Leaving Administration Action ==================", mapping);
		return mapping.findForward("success");
	}

	/**
	 * Returns true at once for a session already marked; otherwise it compares the form's
	 * credentials with the admin-area username and password, the latter checked as a PBKDF2 hash
	 * when "cryptedPassword" is "true".
	 */
	private boolean checkLogin(HttpServletRequest request, HttpServletResponse response, AdminFormBean bean) throws RTXException {
		HttpSession session = request.getSession();
		if (session.getAttribute("logon") != null) {
			return true;
		}
		String userName = bean.getUserName();
		String password = bean.getPassword();
		// The password is cleared from the form bean before the check, so it is never kept there
		// whether or not the login succeeds.
		bean.setPassword(null);
		ModelService ms = getRTXApplication().getRuntimeManager().getModelService();
		String adminUser = StringUtils.defaultIfEmpty(ms.getAdminAreaProperty("username"), "");
		String adminPassword = StringUtils.defaultIfEmpty(ms.getAdminAreaProperty("password"), "");
		// Without configured credentials nobody logs in.
		if (adminUser.length() > 0 && adminPassword.length() > 0 && adminUser.equals(userName)
				&& isMatchingPassword(password, adminPassword, "true".equals(ms.getAdminAreaProperty("cryptedPassword")))) {
			// The login moves the session to a new id, so an id known before it gives no access.
			Map renewal = new HashMap();
			renewal.put("RENEW_SESSION", Boolean.TRUE);
			updateSessionContext(renewal, request, response);
			request.getSession().setAttribute("logon", "true");
			bean.setUserName(null);
			return true;
		}
		// A blank form, as on a first visit, shows the login page with no error message.
		if (!StringUtils.isBlank(userName) || !StringUtils.isBlank(password)) {
			ActionErrors errors = new ActionErrors();
			errors.add("login.failed", new ActionMessage("Login failed, wrong username or password.", false));
			request.setAttribute("org.apache.struts.action.ERROR", errors);
		}
		return false;
	}
	
	/**
	 * Compares plain text when not encrypted; a null input never equals the non-empty stored
	 * password, and any failure of the hash check is wrapped in an RTXException.
	 */
	private boolean isMatchingPassword(String inputPassword, String adminPassword, boolean encrypted) throws RTXException {
		if(!encrypted)
			return adminPassword.equals(inputPassword);
		try {
			return PasswordHelper.verifyPbkdf2Hash(inputPassword, adminPassword, "PBKDF2WithHmacSHA1");
		} catch(Exception e) {
			throw new RTXException("Unable to verify the password.", e);
		}
	}

	/**
	 * These overrides only delegate to the superclass; declaring them here makes them callable
	 * from the section classes in this package.
	 */
	@Override
	protected void logDebug(String message, ActionMapping mapping) {
		super.logDebug(message, mapping);
	}

	@Override
	protected void logError(String message, Throwable throwable, ActionMapping mapping) {
		super.logError(message, throwable, mapping);
	}

	@Override
	protected void logInfo(String message, ActionMapping mapping) {
		super.logInfo(message, mapping);
	}
}
