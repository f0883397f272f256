package com.cyderex.struts.chain.commands;

import com.cyderex.struts.WRPageFormBean;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.chain.commands.servlet.PopulateActionForm;
import org.apache.struts.chain.contexts.ActionContext;
import org.apache.struts.chain.contexts.ServletActionContext;
import org.apache.struts.config.ActionConfig;

/**
 * Populates the form bean as Struts does, then, for a page form submission that is validated,
 * lets the page form bean fill the link's hidden context, the last URL and its form units'
 * fields through their services.
 */
public class WRPopulateActionForm extends PopulateActionForm {

	protected void populate(ActionContext context, ActionConfig actionConfig,
			ActionForm actionForm) throws Exception {
		super.populate(context, actionConfig, actionForm);
		if (actionForm instanceof WRPageFormBean && actionConfig.getValidate()) {
			HttpServletRequest request = ((ServletActionContext) context).getRequest();
			((WRPageFormBean) actionForm).populate((ActionMapping) actionConfig, request,
					request.getParameterMap());
		}
	}
}
