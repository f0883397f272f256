package com.cyderex.struts.validation;

import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;

/**
 * Base of the elements of a submitted form: its id, the bean holding its values and the
 * element it belongs to (null for the form itself).
 */
abstract class RTXFormElementImpl implements RTXFormElement {
	protected final ValidationContext validationCtx;
	final String id;
	final Object bean;
	/**
	 * Set by whoever creates the element as a child of another.
	 */
	RTXFormElement parent;

	RTXFormElementImpl(String id, Object bean, ValidationContext validationCtx) {
		this.id = id;
		this.bean = bean;
		this.validationCtx = validationCtx;
	}

	public String getId() {
		return this.id;
	}

	public RTXForm getForm() {
		return this.validationCtx.getForm();
	}

	public RTXFormElement getParentFormElement() {
		return this.parent;
	}
}
