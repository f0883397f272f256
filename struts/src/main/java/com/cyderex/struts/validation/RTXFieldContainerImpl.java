package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFormElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the fields whose values are properties of its bean: the form, or one row of an
 * indexed list (then its id is the list property).
 */
class RTXFieldContainerImpl extends RTXFormElementImpl implements RTXFieldContainer {

	RTXFieldContainerImpl(String id, Object bean, ValidationContext validationCtx) {
		super(id, bean, validationCtx);
	}

	public List getChildren() throws RTXException {
		List children = new ArrayList();
		for (Iterator i = this.validationCtx.getFieldIds(getId()).iterator(); i.hasNext();) {
			RTXFormElement child = this.validationCtx.getFormElement(this, (String) i.next());
			if (child != null) {
				children.add(child);
			}
		}
		return children;
	}

	public RTXFormElement getElementById(String id) throws RTXException {
		return this.validationCtx.getFormElement(this, id);
	}
}
