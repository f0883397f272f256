/*
 * Admin section, created only with database bundle storage, that lists bundle keys reported as
 * missing or invalid. Its "updateBundle" link synchronizes the database bundle data and refills
 * the message bundle held in the servlet context.
 */
package com.cyderex.struts.admin;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.BundleHelper;
import com.cyderex.rtx.localization.I18NBundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class LocalizationSection extends AdminSection {

	protected LocalizationSection(AdminAction action, ActionMapping mapping, RTXManager rtx) throws RTXException {
		super("localization", action, mapping, rtx);
	}

	@Override
	public void computeContents(HttpServletRequest request, AdminFormBean bean) throws RTXException {
		Map sectionBean = getSectionBean(request);
		try {
			// The first list holds the missing keys and the second the invalid keys; both are
			// sorted in place ignoring case, so the page lists them alphabetically.
			Pair differences = BundleHelper.computeBundleDifferences(rtx);
			List missingKeys = (List)differences.first;
			List invalidKeys = (List)differences.second;
			Collections.sort(missingKeys, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(invalidKeys, String.CASE_INSENSITIVE_ORDER);
			// The update button is shown when either list is non-empty.
			sectionBean.put("showUpdateButton", !missingKeys.isEmpty() || !invalidKeys.isEmpty());
			sectionBean.put("missingKeys", missingKeys);
			sectionBean.put("missingKeyCount", new Integer(missingKeys.size()));
			sectionBean.put("invalidKeys", invalidKeys);
			sectionBean.put("invalidKeyCount", new Integer(invalidKeys.size()));
		} catch (Exception t) {
			logError("Unable to compute database bundle data", t);
			sectionBean.put("exception", t);
		}
	}

	@Override
	public boolean handleLink(String linkId, HttpServletRequest request, AdminFormBean bean) throws RTXException {
		if ("updateBundle".equals(linkId)) {
			try {
				BundleHelper.synchronizeDatabaseBundleData(rtx);
				// After synchronizing, the bundle stored under the Struts message key is refilled
				// from the database so updated messages apply at once, and the contents are
				// recomputed to show the new state.
				I18NBundle bundle = (I18NBundle)action.getServlet().getServletContext().getAttribute("org.apache.struts.action.MESSAGE");
				bundle.setMessages(BundleHelper.loadDatabaseBundleData(rtx));
				computeContents(request, bean);
				return true;
			} catch (Exception t) {
				// On failure the request is flagged, so AdminAction renders the page instead of
				// redirecting and the stored error is shown; the link then goes on to the
				// superclass handler.
				handleLinkFailed(request);
				Map sectionBean = getSectionBean(request);
				logError("Unable to update database bundle data", t);
				sectionBean.put("exception", t);
			}
		}
		return super.handleLink(linkId, request, bean);
	}
}
