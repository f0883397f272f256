// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import com.cyderex.rtx.validation.ValidationSupport;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A unit that shows form fields. */
public interface RTXFormUnitService extends RTXService {
  /** RTXFormUnitField elements. */
  List getFields() throws RTXException;

  String getName();

  /** May be null. */
  ValidationSupport getValidationSupport() throws RTXException;

  void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext) throws RTXException;

  void logError(String message, Throwable t);

  void populateFields(RTXFormBean formBean, Map requestParameters, String linkId)
      throws RTXException;
}
