// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.List;

/** Throwables that carry hints for the user about the cause of an error. */
public interface ErrorHints {
  List getHints();
}
