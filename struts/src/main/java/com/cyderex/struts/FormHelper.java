/*
 * Supports form handling for one request. Instance methods copy form-derived link parameters into
 * request attributes and localize the fields of a page's form units and of its master page's form
 * units. They log with the action mapping's path as a prefix. The static
 * getSubmittedFormBasedUnits needs no instance: it asks the RTX manager for the form units whose
 * data a link submits. These are the link's own source and, when the target is an operation unit,
 * the sources of its secondary incoming links that start on the current page or its master page.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;

public class FormHelper {

	protected static final Log LOG = LogFactory.getLog(FormHelper.class);

	protected ActionMapping mapping;

	protected WRPageFormBean formBean;

	protected HttpServletRequest request;

	protected ServletContext servletContext;

	/**
	 * request must be non-null because its character encoding is read here; mapping is read by the
	 * log methods only when their level is enabled.
	 */
	public FormHelper(ActionMapping mapping, WRPageFormBean formBean, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext, Map sessionContext)
			throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		this.mapping = mapping;
		this.formBean = formBean;
		this.request = request;
		this.servletContext = servletContext;
		logDebug("Request encoding: " + request.getCharacterEncoding(), mapping);
	}

	public void propagateFormParameters(RTXLinkInfo linkInfo, String linkId) {
		logDebug("Extracting form parameters to feed the target of the link '" + linkId + "'",
				mapping);
		// Each entry becomes a request attribute named by the key's string form.
		// HttpRequestReader.getParameterValue checks attributes before parameters, so it returns
		// these values ahead of submitted ones.
		Map params = linkInfo.computeFormParameters(formBean);
		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			request.setAttribute(ObjectUtils.toString(entry.getKey()), entry.getValue());
		}

		// Trace-only dump: array values are rendered by ArrayUtils.toString and abbreviated to
		// WRGlobals.LOG_ABBREVIATE_WIDTH.
		if (LOG.isTraceEnabled())
			for (Iterator paramIter = params.entrySet().iterator(); paramIter.hasNext();) {
				Map.Entry entry = (Map.Entry) paramIter.next();
				String msg = ArrayUtils.toString(entry.getValue(), "");
				logTrace(entry.getKey() + "=" + StringUtils.abbreviate(msg, WRGlobals.LOG_ABBREVIATE_WIDTH), mapping);
			}
	}

	public void localize(Locale locale, String pageId, Map pageContext) throws RTXException {
		// Expects the RTXManager under this servlet-context attribute; if it is absent the next
		// line throws a NullPointerException.
		RTXManager mgr = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
		RTXPageService ps = mgr.getPageService(pageId);
		for (Iterator iter = ps.getFormBasedUnits().iterator(); iter.hasNext();) {
			RTXFormUnitService service = (RTXFormUnitService) iter.next();
			service.localizeFields(formBean, locale, pageContext);
		}
		// The module context under key "mc" selects the master page, whose units are localized
		// after the page's own units into the same form bean.
		ModuleContext moduleContext = (ModuleContext) pageContext.get("mc");
		RTXPageService mps = ps.getMasterPageService(moduleContext);
		if (mps != null)
			for (Iterator mpIter = mps.getFormBasedUnits().iterator(); mpIter.hasNext();)
				((RTXFormUnitService) mpIter.next()).localizeFields(formBean, locale, pageContext);
	}

	/**
	 * Messages are prefixed with LogHelper's qualifier and the mapping path in brackets.
	 */
	protected void logDebug(String message, ActionMapping mapping) {
		if (LOG.isDebugEnabled())
			LOG.debug(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + message);
	}

	protected void logTrace(String message, ActionMapping mapping) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + message);
		}
	}

	protected void logError(String message, Throwable throwable, ActionMapping mapping) {
		if (LOG.isErrorEnabled())
			LOG.error(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + message, throwable);
	}

	public static Set getSubmittedFormBasedUnits(String pageId, String linkId, ModuleContext moduleContext, RTXManager mgr) throws RTXException {
		try {
			// Because this is a set, a unit reached both as the link source and through a
			// secondary link is kept once by equals.
			Set units = new HashSet();
			RTXLinkService linkService = mgr.getLinkService(linkId);
			RTXLinkInfo linkInfo = linkService.getLinkInfo();
			RTXService sourceService = mgr.getService(linkInfo.getSourceId());
			// Only form units are collected; any other kind of source service is ignored.
			if (sourceService instanceof RTXFormUnitService) {
				if (sourceService instanceof RTXDynamicFormUnitService && ((RTXDynamicFormUnitService) sourceService).isFormBased()) {
					units.add(sourceService);
				} else {
					units.add(sourceService);
				}
			}
			String targetId = linkInfo.getTargetId();
			RTXService targetService = mgr.getService(targetId);
			// Secondary link sources are gathered only when the target is an operation unit.
			if (targetService instanceof RTXOperationUnitService) {
				RTXPageService pageService = mgr.getPageService(pageId);
				RTXPageService mpService = pageService.getMasterPageService(moduleContext);
				// Without a master page mPageId stays null, so only links sourced on pageId match.
				String mPageId = mpService != null ? mpService.getId() : null;
				List secondaryLinkIds = mgr.getOperationContextService(targetId).getSecondaryIncomingLinkIds();
				for (Iterator i = secondaryLinkIds.iterator(); i.hasNext();) {
					String secondaryLinkId = (String) i.next();
					RTXLinkInfo secondaryLinkInfo = mgr.getLinkService(secondaryLinkId).getLinkInfo();
					String linkSourcePage = secondaryLinkInfo.getSourcePage();
					// Links without a source page are skipped.
					if (linkSourcePage != null && (linkSourcePage.equals(pageId) || linkSourcePage.equals(mPageId))) {
						sourceService = mgr.getService(secondaryLinkInfo.getSourceId());
						if (sourceService instanceof RTXFormUnitService)
							if (sourceService instanceof RTXDynamicFormUnitService && ((RTXDynamicFormUnitService) sourceService).isFormBased()) {
								units.add(sourceService);
							} else {
								units.add(sourceService);
							}
					}
				}
			}
			// The result is read-only, and any exception above is wrapped in an RTXException
			// naming the link.
			return Collections.unmodifiableSet(units);
		} catch (Exception e) {
			throw new RTXException("Unable to compute page submitted form units for link " + linkId, e);
		}
	}

}
