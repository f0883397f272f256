// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

/** A form bean whose values are read and written by property name. */
public interface RTXNestedFormBean {
  Object getValue(String property);

  void setValue(String property, Object value);
}
