// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/** The rows (field containers) of an indexed list. */
public interface RTXFieldContainerList extends RTXFormElement {
  RTXFieldContainer getFieldContainerAt(int index) throws RTXException;

  int getSize();
}
