/*
 * Validates a submitted form in two stages. validate first walks the field tree depth-first,
 * recursing into container lists and applying each visible field's enabled rules in order until a
 * rule answers SKIP. Only when that produces no errors does it run the unit-level rules of each
 * form unit. Every enabled check is taken from the ValidationSupport of a unit, together with
 * validationCtx.linkId.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFieldContainerList;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXUnitValidationRuleService;
import com.cyderex.rtx.validation.TypeValidationException;
import com.cyderex.rtx.validation.ValidationSupport;

import java.util.Iterator;
import java.util.List;

/**
 * This class contains the form validation logic.
 */
public final class FormValidator {

    public static void validate(ValidationContext validationCtx) throws RTXException {
        RTXForm form = validationCtx.getForm();
        validateFields(form, validationCtx);
        // Unit rules run only when no field produced an error, so they can rely on valid field
        // values.
        if (form.getValidationErrors().isEmpty()) {
            for (Iterator i = validationCtx.getFormUnitIds().iterator(); i.hasNext();) {
                RTXService service = validationCtx.rtx.getService((String) i.next());
                // Ids resolving to services that are not form units are ignored.
                if (service instanceof RTXFormUnitService) {
                    validateUnit((RTXFormUnitService) service, validationCtx);
                }
            }
        }
    }
    
    /**
     * Children other than fields and container lists are passed over.
     */
    private static void validateFields(RTXFieldContainer fieldContainer, ValidationContext ctx) throws RTXException {
        for (Iterator i = fieldContainer.getChildren().iterator(); i.hasNext();) {
            RTXFormElement fe = (RTXFormElement) i.next();
            if (fe instanceof RTXField) {
                validateField((RTXField) fe, ctx);
                continue;
            }
            if (fe instanceof RTXFieldContainerList) {
                RTXFieldContainerList fcList = (RTXFieldContainerList) fe;
                for (int j = 0; j < fcList.getSize(); j++) {
                    validateFields(fcList.getFieldContainerAt(j), ctx);
                }
            }
        }
    }
    
    private static void validateField(RTXField field, ValidationContext validationCtx) throws RTXException {
		RTXFieldValidationRuleService vRule = null;
        try {
            RTXFormUnitService unitService = field.getUnitService();
            ValidationSupport vs = unitService.getValidationSupport();
            if (vs != null && vs.isFieldVisible(field.getId(), 
            		field.getForm().getFormContext())) {
                // When validation is disabled for this link, the field is delocalized with true
                // and no rule runs; otherwise it is delocalized with false before its rules are
                // applied.
                if (!vs.isFieldValidationEnabled(field.getId(), 
                        validationCtx.linkId)) {
                    field.delocalize(true);
                    return;
                }
                field.delocalize(false);
                List validationRules = vs.getFieldValidationRules(field.getId());
                for (Iterator iter = validationRules.iterator(); iter.hasNext();) {
        			vRule = (RTXFieldValidationRuleService) iter.next();
                    if (!vs.isValidationRuleEnabled(vRule.getId(), 
                            validationCtx.linkId)) {
                        continue;
                    }
        			if (vRule == null) {
        			    continue;
        			}
        			// A SKIP answer stops the remaining rules for this field only; the next field
        			// is still validated.
        			if (NextValidationPolicy.SKIP.equals(field.validateFor(vRule))) {
        			    break;
        			}
                }
            }
        } catch (TypeValidationException e) {
            // a type validation error stops the validation of this field
        } catch (Exception e) {
			// vRule holds the rule being applied when the failure happened, or null if it happened
			// before the first rule. The hint tells a script rule apart from a Java rule by its
			// class name.
			RTXException exception = new RTXException("Error occurred validating field '"+field.getName()+"["+field.getId()+ "]'", e).setService(vRule);
        	if (vRule != null && vRule.getClass().getName()
        			.equals("com.cyderex.units.validation.ScriptValidationRuleService")) {
        	    exception.addHint("Check the validation rule Groovy script");
        	} else {
        	    exception.addHint("Check the validation rule Java service: "
        				+ (vRule != null? vRule.getClass() : null));
        	}
			throw exception;
        }
    }
    
    private static void validateUnit(RTXFormUnitService unitService, ValidationContext validationCtx) throws RTXException {
        ValidationSupport vs = unitService.getValidationSupport();
        // Visibility is judged against the form's context. A unit that has no validation support,
        // or that is hidden, is not checked.
        if (vs != null && vs.isUnitVisible(unitService.getId(), validationCtx.getForm().getFormContext())) {
            if (!vs.isUnitValidationEnabled(validationCtx.linkId)) {
                return;
            }
            RTXForm form = validationCtx.getForm();
            for (Iterator i = vs.getUnitValidationRules().iterator(); i.hasNext();) {
                RTXUnitValidationRuleService validationRule = (RTXUnitValidationRuleService) i.next();
                if (!vs.isValidationRuleEnabled(validationRule.getId(), 
                        validationCtx.linkId)) {
                    continue;
                }
                NextValidationPolicy nextPolicy = form.validateFor(validationRule, unitService);
                if (NextValidationPolicy.SKIP.equals(nextPolicy)) {
                    // A SKIP answer ends this unit's remaining rules, while later units are still
                    // validated.
                    return;
                }
            }
        }
    }
    
}
