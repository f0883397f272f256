// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The validation settings of a form unit. */
public interface ValidationSupport {
  /** RTXFieldValidationRuleService elements. */
  List getFieldValidationRules(String fieldId) throws RTXException;

  Collection getInputParameterNames() throws RTXException;

  /** RTXUnitValidationRuleService elements. */
  Collection getUnitValidationRules() throws RTXException;

  boolean isFieldValidationEnabled(String fieldId, String linkId);

  boolean isFieldVisible(String fieldId, Map formContext) throws RTXException;

  boolean isUnitValidationEnabled(String linkId);

  boolean isUnitVisible(String unitId, Map formContext) throws RTXException;

  boolean isValidationRuleEnabled(String ruleId, String linkId);
}
