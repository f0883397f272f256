package com.cyderex.struts.validation;

import com.cyderex.rtx.validation.ValidationError;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.MessageResources;
import org.apache.struts.util.RequestUtils;

/**
 * A validation error as a Struts message: the text of its bundle key in the user's locale, with
 * each "${name}" replaced by the error's argument of that name. Without such a text the bundle
 * key stays a message key.
 */
public class ErrorMessage extends ActionMessage {
	private static final long serialVersionUID = 1L;

	public ErrorMessage(ValidationError error, HttpServletRequest request) {
		super((String) error.get("BUNDLE_KEY"));
		MessageResources resources = (MessageResources) request
				.getAttribute(Globals.MESSAGES_KEY);
		String message = resources != null ? resources.getMessage(RequestUtils
				.getUserLocale(request, null), getKey()) : null;
		if (message != null) {
			for (Iterator i = error.entrySet().iterator(); i.hasNext();) {
				Map.Entry arg = (Map.Entry) i.next();
				String placeholder = "${" + arg.getKey() + "}";
				if (message.indexOf(placeholder) >= 0) {
					message = StringUtils.replace(message, placeholder, ObjectUtils
							.toString(arg.getValue()));
				}
			}
			this.key = message;
			this.resource = false;
		}
	}
}
