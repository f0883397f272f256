package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.WRGlobals;
import com.cyderex.struts.WRPageFormBean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.util.RequestUtils;

/**
 * What the validation of a submitted page form works on: the runtime, the navigated link, the
 * form bean, and the fields of the form units of the page and of its master page, grouped by
 * container. Plain fields belong to the form, fields of an indexed list to the rows of the list
 * property named by the field.
 */
public class ValidationContext {
	final RTXManager rtx;
	final String linkId;
	final String formId;
	final Object formBean;
	final String pageId;
	final HttpServletRequest request;
	final Map formContext;
	final HttpRequestHelper requestHelper;
	final Locale locale;
	final RTXLocalizationService i18nService;
	private final Set formUnitIds = new LinkedHashSet();
	/**
	 * Container id (the form id or an indexed list property) to its fields by id.
	 */
	private final Map fieldsByContainer = new LinkedHashMap();
	/**
	 * Parent element to its child elements by id, so each element is created once.
	 */
	private final Map formElements = new HashMap();
	private RTXFormImpl form;

	public ValidationContext(String linkId, WRPageFormBean formBean, String pageId,
			String mPageId, ActionErrors errors, HttpServletRequest request,
			ServletContext servletContext) throws RTXException {
		this.rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
		this.linkId = linkId;
		this.formId = pageId + WRGlobals.FORM_BEAN_SUFFIX;
		this.formBean = formBean;
		this.pageId = pageId;
		this.request = request;
		this.formContext = formBean.getFormContext();
		this.requestHelper = (HttpRequestHelper) servletContext
				.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);
		this.locale = RequestUtils.getUserLocale(request, null);
		this.i18nService = this.rtx.getLocalizationService();
		this.fieldsByContainer.put(this.formId, new LinkedHashMap());
		addFormUnits(this.rtx.getPageService(pageId));
		if (mPageId != null) {
			addFormUnits(this.rtx.getPageService(mPageId));
		}
	}

	/**
	 * The form units whose fields the form bean holds, as populated by WRPageFormBean.
	 */
	private void addFormUnits(RTXPageService pageService) throws RTXException {
		for (Iterator i = pageService.getFormBasedUnits().iterator(); i.hasNext();) {
			Object serviceObj = i.next();
			if (!(serviceObj instanceof RTXFormUnitService)
					|| (serviceObj instanceof RTXDynamicFormUnitService && !((RTXDynamicFormUnitService) serviceObj)
							.isFormBased())) {
				continue;
			}
			RTXFormUnitService unitService = (RTXFormUnitService) serviceObj;
			this.formUnitIds.add(unitService.getId());
			for (Iterator f = unitService.getFields().iterator(); f.hasNext();) {
				RTXFormUnitField field = (RTXFormUnitField) f.next();
				String containerId = field.getIndexedListProperty() != null ? field
						.getIndexedListProperty() : this.formId;
				Map fields = (Map) this.fieldsByContainer.get(containerId);
				if (fields == null) {
					fields = new LinkedHashMap();
					this.fieldsByContainer.put(containerId, fields);
				}
				fields.put(field.getId(), field);
			}
		}
	}

	public RTXForm getForm() {
		if (this.form == null) {
			this.form = new RTXFormImpl(this);
		}
		return this.form;
	}

	public Collection getFormUnitIds() {
		return Collections.unmodifiableSet(this.formUnitIds);
	}

	public Set getIndexedListProperties() {
		Set properties = new LinkedHashSet(this.fieldsByContainer.keySet());
		properties.remove(this.formId);
		return properties;
	}

	/**
	 * The ids of the fields of a container (the form id or an indexed list property); empty for
	 * an unknown container.
	 */
	public Collection getFieldIds(String containerId) {
		Map fields = (Map) this.fieldsByContainer.get(containerId);
		return fields != null ? Collections.unmodifiableSet(fields.keySet()) : Collections.EMPTY_SET;
	}

	/**
	 * The child of the given id: a field of the container, or, in the form, the list of an
	 * indexed list property; null if the container has no such child.
	 */
	public RTXFormElement getFormElement(RTXFieldContainer parent, String id) throws RTXException {
		Map elements = (Map) this.formElements.get(parent);
		if (elements == null) {
			elements = new HashMap();
			this.formElements.put(parent, elements);
		}
		RTXFormElementImpl element = (RTXFormElementImpl) elements.get(id);
		if (element == null) {
			Object bean = ((RTXFormElementImpl) parent).bean;
			Map fields = (Map) this.fieldsByContainer.get(parent.getId());
			RTXFormUnitField field = fields != null ? (RTXFormUnitField) fields.get(id) : null;
			if (field != null) {
				element = new RTXFieldImpl(bean, field, this);
			} else if (parent instanceof RTXForm && getIndexedListProperties().contains(id)) {
				element = new RTXFieldContainerListImpl(id, bean, this);
			} else {
				return null;
			}
			element.parent = parent;
			elements.put(id, element);
		}
		return element;
	}
}
