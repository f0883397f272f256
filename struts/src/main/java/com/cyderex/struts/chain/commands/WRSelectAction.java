/*
 * Selects the Struts action configuration for a request by resolving its path against the runtime
 * model, and falls back to the framework's own selection when nothing is found. A path that names
 * an action directly is returned as it is. Otherwise the path becomes a module id, a site view
 * home page or an area default page, and then a runtime service. That service's id is turned into
 * a "page_" or "operation_" action path. Module context comes from the "mc" request attribute or
 * parameter, or from the action's parameter, and is stored back under "mc". Before returning, the
 * selected service is added to the operation chain link history of an implied link.
 */
package com.cyderex.struts.chain.commands;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.chain.commands.servlet.SelectAction;
import org.apache.struts.chain.contexts.ActionContext;
import org.apache.struts.chain.contexts.ServletActionContext;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;

/**
 * Processes individual component incoming requests to locate the corresponding
 * action configuration to execute.
 * 
 * Extends
 * {@link org.apache.struts.chain.commands.servlet.SelectAction}to add support
 * for selecting individual component action based on a virtual module context.
 * 
 */
public class WRSelectAction extends SelectAction {

	private static final String PAGE_PATH_PREFIX = "page_";

	private static final String OPERATION_PATH_PREFIX = "operation_";

	@Override
	public boolean execute(ActionContext actionCtx) throws Exception {
		// Only servlet contexts are resolved here. A null result from processRequest also falls
		// through to the superclass selection.
		if (actionCtx instanceof ServletActionContext) {
			ServletActionContext context = (ServletActionContext) actionCtx;
			ActionConfig actionConfig = processRequest(super.getPath(context),
					context);
			if (actionConfig != null) {
				actionCtx.setActionConfig(actionConfig);
				// Returning false lets the chain go on with the config just set.
				return false;
			}
		}
		return super.execute(actionCtx);
	}

	protected ActionConfig processRequest(String path,
			ServletActionContext context) throws Exception {
		RTXManager rtx = (RTXManager) context.getApplicationScope().get(
				"com.cyderex.struts.RTX");
		ModuleConfig moduleConfig = context.getModuleConfig();
		ActionConfig actionConfig = moduleConfig.findActionConfig(path);
		// This runs before the lookup result is checked, so an "mc" value from the request is
		// stored as a ModuleContext attribute even when the action matches directly.
		ModuleContext moduleContext = computeModuleContext(context.getRequest(), rtx);

		if (actionConfig != null) {
			if (moduleContext==null) {
				// The return value is not used here. The derived context reaches later steps only
				// through the "mc" request attribute.
				computeModuleContext(context.getRequest(), actionConfig, rtx);
			}
			return actionConfig;
		} else {
			ModelService ms = rtx.getModelService();
			path = StringUtils.removeStart(path, "/");
			// The module id lookup is applied twice, so an id that maps to another id is resolved
			// two levels deep. Each step keeps the current path when the lookup returns empty.
			path = StringUtils.defaultIfEmpty(ms.getModuleId(path), path);
			path = StringUtils.defaultIfEmpty(ms.getModuleId(path), path);
			// A site view resolves to its home page and an area to its default page. A missing
			// target raises an RTXException naming the element.
			if (ms.isSiteView(path)) {
				if (ms.getHomePageBySiteView(path) == null)
					throw new RTXException("Missing home element for site view '"
							+ ms.getSiteViewProperty(path, "name") + " [" + path + "]'");
				path = ms.getHomePageBySiteView(path);
			} else if (ms.isArea(path)) {
				if (ms.getDefaultPageByArea(path) == null)
					throw new RTXException("Missing default element for area '"
							+ ms.getAreaProperty(path, "name") + " ["+path+"]'");
				path = ms.getDefaultPageByArea(path);
			}
		}

		if (!rtx.serviceExists(path))
			throw new RTXException(
					"No runtime service found for the requested path '" + path
							+ "'").addHint("Check the request URL");
		RTXService service = rtx.getService(path);
		if (service instanceof RTXPageService) {
			// For example, a page service with id "p1" gives the path "page_p1".
			path = PAGE_PATH_PREFIX + service.getId();
		} else if (service instanceof RTXOperationUnitService) {
			path = OPERATION_PATH_PREFIX + service.getId();
		}
		if (moduleContext != null) {
			// When the service leaves the current module context, that context is exposed as "smc"
			// and "mc" is reset to an empty one. Otherwise the context's JSP suffix is appended to
			// the path.
			if (moduleContext.contextChanged(service)) {
				context.getRequest().setAttribute("smc", moduleContext);
				context.getRequest().setAttribute("mc",
						ModuleContext.provideEmpty());
			} else {
				path += moduleContext.getJspPageContextSuffix();
			}
		}

		// Action paths in the module config begin with "/".
		if (!path.startsWith("/"))
			path = "/" + path;
		
		//record the selected service in the link history, as a landmark link if any
		fixLinkHistory(context.getRequest(), service.getId(), rtx);
		
		// This may return null, in which case execute falls back to the superclass selection.
		return context.getModuleConfig().findActionConfig(path);
	}

	protected ModuleContext computeModuleContext(HttpServletRequest request,
			RTXManager rtx) throws RTXException {
		// The request attribute takes precedence over the request parameter.
		Object value = request.getAttribute("mc");
		if (value == null)
			value = request.getParameter("mc");
		
		if (value instanceof ModuleContext) {
			request.setAttribute("mc", value);
			return ((ModuleContext) value);
		}
		
		if (value != null) {
			// A non-context value, such as the parameter string, is converted through provideNew.
			ModuleContext mc = ModuleContext.provideNew(value.toString(), rtx);
			request.setAttribute("mc", mc);
			return mc;
		}
		
		return null;
	}

	protected ModuleContext computeModuleContext(HttpServletRequest request,
			ActionConfig actionConfig, RTXManager rtx) throws RTXException {
		String parameter = actionConfig.getParameter();
		if (parameter != null) {
			// For example, parameter "page_x1" gives sepIndex 4 and a context built from "x1". A
			// leading underscore or no underscore yields no context.
			int sepIndex = parameter.indexOf("_");
			if (sepIndex > 0) {
				ModuleContext mc = ModuleContext.provideNew(
						parameter.substring(sepIndex + 1), rtx);
				request.setAttribute("mc", mc);
				return mc;
			}
		}
		return null;
	}

	
	/*
	 * Adds the selected service to the operation chain link history of an
	 * implied link, either as its landmark link or as an enter marker.
	 */
	protected void fixLinkHistory(HttpServletRequest request, String selectedServiceId, RTXManager rtx) throws RTXException {
		Map operationContext = (Map)request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		if (operationContext==null) return;
		Set linkHistory = (Set)operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
		if (linkHistory==null || linkHistory.isEmpty()) return;
		// Only implied links get a history entry.
		if (!"impl".equals(operationContext.get("link"))) return; 
		String landmarkLinkId = selectedServiceId + ".link";
		// The history is copied into a new insertion-ordered set because the stored set may be the
		// unmodifiable one written below.
		linkHistory = new LinkedHashSet(linkHistory);
		// For selected service "p1", "p1.link" is added if it exists as a landmark link service;
		// otherwise "p1.enter" is added.
		if (rtx.serviceExists(landmarkLinkId) && 
				rtx.getLinkService(landmarkLinkId).getLinkInfo().isLandmarkLink()) {
			linkHistory.add(landmarkLinkId);
		} else {
			linkHistory.add(selectedServiceId + ".enter");
		}
		operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
	}
}
