// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

import java.util.List;

/** A form element holding fields and other elements. */
public interface RTXFieldContainer extends RTXFormElement {
  /** RTXFormElement elements. */
  List getChildren() throws RTXException;

  RTXFormElement getElementById(String id) throws RTXException;
}
