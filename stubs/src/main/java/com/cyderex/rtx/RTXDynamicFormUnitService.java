// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** A form unit whose fields may be computed at run time. */
public interface RTXDynamicFormUnitService extends RTXFormUnitService {
  boolean isFormBased();
}
