// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import java.util.LinkedHashMap;

/**
 * A validation error: the message bundle key under BUNDLE_KEY, the message arguments by name,
 * the error key (form property) under ERROR_KEY and the element under FORM_ELEMENT.
 */
public class ValidationError extends LinkedHashMap {
  private static final long serialVersionUID = 1L;

  public ValidationError(String bundleKey) {
    put("BUNDLE_KEY", bundleKey);
  }

  public void arg(String name, Object value) {
    put(name, value);
  }

  public void errorKey(String errorKey) {
    put("ERROR_KEY", errorKey);
  }

  public void formElement(RTXFormElement element) {
    put("FORM_ELEMENT", element);
  }
}
