/*
 * Acts as the root container for one form's validation, collecting the errors recorded during a
 * validation pass and giving validation rules access to the request, session, form context and
 * locale. Unit-level rules run through validateFor, which sets the current unit so that errors
 * added meanwhile carry its id and name, then clears it. Fields file their already-built errors
 * through the package-level addError. Children are the container's own elements plus one element
 * per indexed list property and per form unit id, de-duplicated in first-seen order.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXFieldContainerList;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXUnitValidationRuleService;
import com.cyderex.rtx.validation.ValidationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;

class RTXFormImpl extends RTXFieldContainerImpl implements RTXForm {
  private static final Log LOG = LogFactory
      .getLog(RTXForm.class);
  /**
   * Filled by both addError overloads and exposed read-only by getValidationErrors.
   */
  private final List validationErrors = new ArrayList();
  /**
   * Non-null only while validateFor runs; the public addError called outside that window gives an
   * error with no key or unit name.
   */
  private RTXFormUnitService currentUnitService;
  
	RTXFormImpl(ValidationContext validationCtx) {
		super(validationCtx.formId, validationCtx.formBean, validationCtx);
    }

  public String getPageId() {
    return this.validationCtx.pageId;
  }

  public String getLinkId() {
    return this.validationCtx.linkId;
  }
  
  public ModuleContext getModuleContext() {
    // Reads the module context from the request attribute "mc", giving null when that attribute is
    // absent.
    return (ModuleContext) this.validationCtx.request.getAttribute("mc");
  }

  public ValidationError addError(String bundleKey) throws RTXException {
    ValidationError error = new ValidationError(bundleKey);
    
    if (currentUnitService != null) {
      error.errorKey(currentUnitService.getId());
      error.arg("unitName", currentUnitService.getName());
    }

    error.formElement(this);
    this.validationErrors.add(error);
		if (LOG.isTraceEnabled()) {
			LOG.trace(
					LogHelper.getQualifier() + "Validation Error: " + error);
		}
		return error;
	}

	public NextValidationPolicy validateFor(
			RTXUnitValidationRuleService validationRule,
			RTXFormUnitService unitService) throws RTXException {
		try {
			// Both the current unit and the pushed id are reset in finally, so a rule that throws
			// does not leave later errors tagged with this unit.
			currentUnitService = unitService;
			ThreadLocalContext.pushService(validationRule.getId());
			
			if (LOG.isTraceEnabled()) {
				String logQualifier = LogHelper.getQualifier();
				LOG.trace(logQualifier + "Validation Rule: "
						+ validationRule.getClass().getName() + "[name:"
						+ validationRule.getName() + "][id:"
						+ validationRule.getId() + "]");
				LOG.trace(logQualifier + "Validating Unit: "
						+ unitService.getClass() + "[name:"
						+ unitService.getName() + "][id:" + unitService.getId()
						+ "]");
			}

			NextValidationPolicy nextValidationPolicy = validationRule
					.validate(this, unitService);
			
			if (LOG.isTraceEnabled()) {
				LOG.trace(LogHelper.getQualifier() + "NextValidationPolicy: "
						+ nextValidationPolicy);
			}

			return nextValidationPolicy;
		} finally {
			currentUnitService = null;
			ThreadLocalContext.popService();
		}
	}

  /**
   * Fields use this to file errors they have already keyed and filled in; unlike the public
   * addError, it adds no unit information.
   */
  void addError(ValidationError error) {
    this.validationErrors.add(error);
  }

  public List getValidationErrors() {
    // A read-only view of the live list, so errors added later also show through a view already
    // handed out.
    return ListUtils.unmodifiableList(this.validationErrors);
  }

  public Map getFormContext() {
    return this.validationCtx.formContext;
  }

  public Map getSessionContext() throws RTXException {
    return this.validationCtx.requestHelper.locateSessionContext(this.validationCtx.request);
  }

  public Locale getLocale() {
    return this.validationCtx.locale;
  }

  public List getChildren() throws RTXException {
    // The LinkedHashSet drops elements already among the direct children while keeping insertion
    // order.
    Set result = new LinkedHashSet(super.getChildren());

    Set indexedListProperties = this.validationCtx.getIndexedListProperties();
    for (Iterator iterator = indexedListProperties.iterator(); iterator.hasNext();) {
      RTXFormElement formElement = this.validationCtx.getFormElement(this,
          (String) iterator.next());
      // Ids for which the context yields no element are skipped.
      if (formElement != null) {
        result.add(formElement);
      }
    }

    for (Iterator iterator = this.validationCtx.getFormUnitIds().iterator(); iterator.hasNext();) {
      RTXFormElement formElement = this.validationCtx.getFormElement(this,
          (String) iterator.next());
      if (formElement != null) {
        result.add(formElement);
      }
    }

    return new ArrayList(result);
  }

  /**
   * Returns the single direct field with this id, or else the matching field from each row of the
   * first indexed list that declares it, or else an empty list.
   */
  public List getFieldsById(String id) throws RTXException {
    List fields = new ArrayList();
    if (this.validationCtx.getFieldIds(this.getId()).contains(id)) {
      fields.add(getElementById(id));
      return fields;
    }

    // only the first indexed list property holding the field is used
    Set indexedListProperties = this.validationCtx.getIndexedListProperties();
    for (Iterator iterator = indexedListProperties.iterator(); iterator.hasNext();) {
      String indexedProperty = (String) iterator.next();
      if (this.validationCtx.getFieldIds(indexedProperty).contains(id)) {
        RTXFieldContainerList rowContainer = (RTXFieldContainerList) getElementById(indexedProperty);
        int size = rowContainer.getSize();
        // One field per row in row order, so a list of three rows yields three fields.
        for (int i = 0; i < size; i++) {
          fields.add(rowContainer.getFieldContainerAt(i).getElementById(id));
        }
        return fields;
      }
    }

    return fields;
  }
}
