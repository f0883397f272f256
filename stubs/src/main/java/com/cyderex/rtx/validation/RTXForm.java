// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A submitted form being validated. */
public interface RTXForm extends RTXFieldContainer {
  ValidationError addError(String bundleKey) throws RTXException;

  List getChildren() throws RTXException;

  List getFieldsById(String id) throws RTXException;

  Map getFormContext();

  String getLinkId();

  Locale getLocale();

  ModuleContext getModuleContext();

  String getPageId();

  Map getSessionContext() throws RTXException;

  List getValidationErrors();

  NextValidationPolicy validateFor(RTXUnitValidationRuleService rule, RTXFormUnitService unit)
      throws RTXException;
}
