// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

/** An element (form, field container or field) of a form being validated. */
public interface RTXFormElement {
  RTXForm getForm();

  String getId();

  RTXFormElement getParentFormElement();
}
