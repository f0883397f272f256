// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

/** A validation rule of a field. */
public interface RTXFieldValidationRuleService extends RTXService {
  String getName();

  NextValidationPolicy validate(RTXField field) throws RTXException;
}
