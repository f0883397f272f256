package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFieldContainerList;

import java.util.ArrayList;
import java.util.List;

/**
 * An indexed list property of the form bean: one field container per row, in row order. The
 * row index is the one of the error keys "unit[row].value(key)".
 */
class RTXFieldContainerListImpl extends RTXFormElementImpl implements RTXFieldContainerList {
	private final List rows = new ArrayList();

	RTXFieldContainerListImpl(String id, Object bean, ValidationContext validationCtx)
			throws RTXException {
		super(id, bean, validationCtx);
		Object value;
		try {
			value = RTXFieldImpl.getProperty(bean, id);
		} catch (Exception e) {
			throw new RTXException("Unable to get the rows of the indexed property '" + id + "'", e);
		}
		Object[] rowBeans = BeanHelper.asObjectArray(value);
		for (int i = 0; i < rowBeans.length; i++) {
			RTXFieldContainerImpl row = new RTXFieldContainerImpl(id, rowBeans[i], validationCtx);
			row.parent = this;
			this.rows.add(row);
		}
	}

	public int getSize() {
		return this.rows.size();
	}

	public RTXFieldContainer getFieldContainerAt(int index) {
		return (RTXFieldContainer) this.rows.get(index);
	}

	/**
	 * The row of the container, or -1 if it is not a row of this list.
	 */
	int indexOf(RTXFieldContainer fieldContainer) {
		return this.rows.indexOf(fieldContainer);
	}
}
