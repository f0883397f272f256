package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.struts.FormHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.WRPageFormBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that accepts the submission of a page form, propagates the form
 * parameters to the navigated link and forwards to the link target
 *
 */
public class PageFormAction extends RestoreContextAction {

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The finally block logs the elapsed time even when doExecute throws.
		long t1 = System.currentTimeMillis();
        String pageId = getId(mapping);
		try {
		    return doExecute(mapping, (WRPageFormBean) form, request, response);
		} finally {
	    	if(LOG.isInfoEnabled()) {
			    long t2 = System.currentTimeMillis();
			    logInfo("Form page action execution [id=" + pageId + "] done in " + (t2 - t1) + " ms", mapping);
	    	}
		}
	}
	
	private ActionForward doExecute(ActionMapping mapping, WRPageFormBean formBean, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
		logDebug(
				"================== Entering Page Form Action ==================",
				mapping);
		// Runs before any request attribute is set or hidden context is restored.
		ensureSameSiteRequest(request, mapping);

		// Retrieves needed objects
		ServletContext servletContext = getServlet().getServletContext();
		RTXManager mgr = this.getRTXManager();
		HttpRequestHelper httpRequestHelper = this.getHttpRequestHelper();
		String pageId = this.getId(mapping);
		RTXPageService pageService = mgr.getPageService(pageId);
		ModuleContext moduleContext = getModuleContext(request, mapping);

		request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);

		// Retrieves the id of the navigated link
		// and looks for a request parameter/attribute whose name is
		// "button:<linkId>"

		String linkId = httpRequestHelper.getNavigatedLinkId(request);

		if ( StringUtils.isBlank(linkId) ) {
			ServletException e = new ServletException(
					"Unable to find a request parameter/attribute named button:<linkId>");
			logError(
					"Unrecognized pressed button, the request parameter/attribute named 'button:<linkId>' is missing",
					e, mapping);
			throw e;
		}

		// saves the link id into the "link" request attribute
		request.setAttribute("link", linkId);

		logDebug("Navigated link: " + linkId, mapping);
		
		// Only the exact value "true" counts; an AJAX refresh restores the context stored under
		// the link id plus "_sr", e.g. "ln1" becomes "ln1_sr".
		boolean ajaxRefreshFlag = "true".equals(getRequestAttributeOrParameter(request, "ajaxRefresh"));

		restoreHiddenContext(mapping, formBean, request, ajaxRefreshFlag?linkId + "_sr":linkId);

		// Retrieves the RTXService with the given linkId
		RTXService service = mgr.getService(linkId);

		RTXLinkInfo linkInfo = null;
		// Services that do not provide link info lead to the error below.
		if ( service instanceof RTXLinkInfoProvider ) {
			linkInfo = ((RTXLinkInfoProvider) service).getLinkInfo(
					pageService, moduleContext);
		}

		if ( linkInfo == null ) {
			String errorMsg = "Unable to retrieve the RTXLinkInfo for the link '"
				+ linkId + "'";

			ServletException e = new ServletException(errorMsg);
			logError(errorMsg, e, mapping);
			throw e;
		}

		Map sessionContext = this.getSessionContext(request);

		// builds the form helper
		FormHelper formHelper = new FormHelper(mapping, formBean, request,
				response, servletContext, sessionContext);

		// propagates the form parameters to the navigated link
		formHelper.propagateFormParameters(linkInfo, linkId);

		// retrieves the identifier of the link target
		final String targetId = linkInfo.getTargetId();
		logDebug("Link's target identifier: " + targetId, mapping);

		// retrieves the target service
		final RTXService targetService = mgr.getService(targetId);

		// if the link target is an OC, update the source page context
		// for secondary links

		if ( targetService instanceof RTXOperationUnitService ) {

			// get master page
			final RTXPageService mpService = pageService.getMasterPageService(moduleContext);
			// With no master page, mPageId is null and equals(null) is false, so only the current
			// page matches.
			final String mPageId = ((mpService != null) ? mpService.getId()
					: null);

			// retrieves secondary links to the target OC
			List secondaryLinkIds = mgr
					.getOperationContextService(targetId)
					.getSecondaryIncomingLinkIds();

			logDebug("Secondary links' identifiers: " + secondaryLinkIds,
					mapping);

			// iterates all secondary links
			for ( Iterator i = secondaryLinkIds.iterator(); i.hasNext(); ) {

				final String secondaryLinkId = (String) i.next();

				final RTXLinkInfo secondaryLinkInfo = mgr.getLinkService(secondaryLinkId).getLinkInfo();

				// Secondary links with no source page are skipped.
				final String linkSourcePage = secondaryLinkInfo.getSourcePage();

				// update the link context if its source page id is
				// equals to the current page id or to the master page id
				if ( null != linkSourcePage
						&& (linkSourcePage.equals(pageId) || linkSourcePage
								.equals(mPageId)) ) {
					// Secondary links leaving this page or its master page receive the same form
					// parameters as the navigated link.
					formHelper.propagateFormParameters(secondaryLinkInfo,
							secondaryLinkId);
				}
			}
		}

		registerVirtualFiles(formBean.getFormContext(), request);
		// The "link" attribute is replaced only by the request parameter, and only when that is
		// non-empty.
		if (!StringUtils.isEmpty(httpRequestHelper.getRequestAttributeOrParameter(request, "cmplink"))) {
			String actualLinkId = request.getParameter("link");
			if (!StringUtils.isEmpty(actualLinkId)) {
				request.setAttribute("link", actualLinkId);
			}
		}
		logDebug(
				"================== Leaving Page Form Action ==================",
				mapping);
		
		// Set only after every check has passed; an exception earlier leaves it unset.
		request.setAttribute("com.cyderex.struts.SECURITY_CHECKED_KEY", Boolean.TRUE);

		// For a target path "p1" and extension ".do" the forward is "/p1.do".
		return new ActionForward('/' + getPath(targetService.getId()) + getURLExtension(servletContext));
	}
	
	/**
	 * The page id in brackets tells apart log lines from different form pages.
	 */
	protected String getLogQualifier(ActionMapping actionMapping) {
		return LogHelper.getQualifier() + "[" + getId(actionMapping) + "]";
	}

}
