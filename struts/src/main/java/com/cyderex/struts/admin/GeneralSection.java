/*
 * Fills the "general" section's bean with host, port, context path, user count and model
 * statistics for the admin page, with unit and page counts totalled over every model of the
 * application.
 */
package com.cyderex.struts.admin;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.struts.chain.ChainHelper;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionMapping;

public class GeneralSection extends AdminSection {

	protected GeneralSection(AdminAction action, ActionMapping mapping, RTXManager rtx) throws RTXException {
		super("general", action, mapping, rtx);
	}

	/**
	 * Any failure, such as a host lookup error, is caught, logged and stored under "exception",
	 * leaving the values already put in place.
	 */
	public void computeContents(HttpServletRequest request, AdminFormBean formBean) {
		Map sectionBean = getSectionBean(request);
		try {
			ModelService ms = (ModelService) rtx.getService("_model");
			sectionBean.put("hostName", InetAddress.getLocalHost().getHostName());
			sectionBean.put("ip", InetAddress.getLocalHost().getHostAddress());
			sectionBean.put("port", Integer.toString(request.getServerPort()));
			sectionBean.put("path", request.getContextPath());
			sectionBean.put("users", Integer.toString(ms.getUserCount()));
			// This manager's statistics are copied in directly; the "units" and "pages" entries
			// are then overwritten by the totals across all models below.
			sectionBean.putAll(ms.getStatistics());
			int units = 0;
			int pages = 0;
			RTXApplication application = rtx.getApplication();
			for (Iterator iterator = application.getModelIds().iterator(); iterator.hasNext();) {
				RTXManager manager = application.getRuntimeManager((String) iterator.next());
				Map stats = manager.getModelService().getStatistics();
				// Missing or non-numeric counts add 0; for example, stats with "units" of "4" and
				// of null total 4.
				units += NumberUtils.toInt(BeanHelper.asString(stats.get("units")), 0);
				pages += NumberUtils.toInt(BeanHelper.asString(stats.get("pages")), 0);
			}
			sectionBean.put("units", Integer.toString(units));
			sectionBean.put("pages", Integer.toString(pages));
			sectionBean.put("showActivationLink", ChainHelper.isRedirectModeEnabled(request));
		} catch (Throwable t) {
			logError("Unable to compute the application general details", t);
			sectionBean.put("exception", t);
		}
	}
}
