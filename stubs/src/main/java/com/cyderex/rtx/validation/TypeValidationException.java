// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/** A value cannot be converted to its type. */
public class TypeValidationException extends RTXException {
  private static final long serialVersionUID = 1L;

  public TypeValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
