// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import java.util.Map;

/** The modules the session's user may access, cached in the session context. */
public final class AccessibleModules {
  static final String KEY = "com.cyderex.rtx.ACCESSIBLE_MODULES";

  private AccessibleModules() {
  }

  /** Drops the cached data, so that access is evaluated again. */
  public static void invalidate(Map sessionContext) {
    if (sessionContext != null) {
      synchronized (sessionContext) {
        sessionContext.remove(KEY);
      }
    }
  }
}
