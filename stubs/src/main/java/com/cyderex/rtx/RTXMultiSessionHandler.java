// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Map;

/** Sets up the session context of a new window from the one it was opened from. */
public interface RTXMultiSessionHandler {
  void initialize(Map newSessionContext, Map sourceSessionContext, RTXManager rtx)
      throws RTXException;
}
