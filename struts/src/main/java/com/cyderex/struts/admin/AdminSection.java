/*
 * Base class for one section of an admin page: it holds the section id, the owning action, the
 * mapping and the RTX manager, and gives subclasses no-op hooks for building contents and handling
 * links. Per-request section data lives in a Map stored as a request attribute under the section
 * id. Logging goes through the owning action, passing this section's mapping.
 */
package com.cyderex.struts.admin;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AdminSection {
	public static final String HANDLE_LINK_FAILED_KEY = "handleLinkFailed";
	protected final String id;
	protected AdminAction action;
	protected ActionMapping mapping;
	protected RTXManager rtx;
	protected ModelService ms;

	protected AdminSection( String id, AdminAction action, ActionMapping mapping, RTXManager rtx ) throws RTXException {
		this.id = id;
		this.action = action;
		this.mapping = mapping;
		this.rtx = rtx;
		// The model service is fetched once here and kept in ms for subclasses.
		this.ms = rtx.getModelService();
	}

	public void computeContents( HttpServletRequest request, AdminFormBean formBean ) throws RTXException {}

	/**
	 * The default returns false without looking at linkId; subclasses override it.
	 */
	public boolean handleLink( String linkId, HttpServletRequest request, AdminFormBean formBean ) throws RTXException {
		return false;
	}

	protected void logDebug( String message ) {
		this.action.logDebug(message, this.mapping);
	}

	protected void logError( String message, Throwable t ) {
		this.action.logError(message, t, this.mapping);
	}

	protected Map getSectionBean( HttpServletRequest request ) {
		// Later calls in the same request return the same map, because it is stored on the request
		// on first access.
		Map sectionBean = (Map)request.getAttribute(this.id);
		if(sectionBean == null) {
			sectionBean = new HashMap();
			request.setAttribute(this.id, sectionBean);
		}

		return sectionBean;
	}

	protected void handleLinkFailed( HttpServletRequest request ) {
		// The literal equals HANDLE_LINK_FAILED_KEY, and the flag is set on the request as a
		// whole, not under this section's id.
		request.setAttribute("handleLinkFailed", Boolean.TRUE);
	}
}
