// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;

/** A field being validated. */
public interface RTXField extends RTXFormElement {
  ValidationError addError(String bundleKey) throws RTXException;

  /** Converts the localized input to the canonical value, at most once. */
  void delocalize(boolean silent) throws RTXException;

  String getInputValue() throws RTXException;

  String[] getInputValues() throws RTXException;

  String getName();

  RTXFormUnitService getUnitService();

  Object getValue() throws RTXException;

  Object[] getValues() throws RTXException;

  boolean isValid();

  void setValue(Object value) throws RTXException;

  NextValidationPolicy validateFor(RTXFieldValidationRuleService rule) throws RTXException;
}
