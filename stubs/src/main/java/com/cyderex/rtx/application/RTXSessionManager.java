// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;

/** Creates and finds enterprise sessions. */
public interface RTXSessionManager {
  RTXSession createNewSession() throws RTXException;

  RTXSession getSession(String id);

  void invalidateSession(String id);

  RTXSession lookupSession(String id);
}
