// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import java.util.HashMap;
import java.util.Map;

/** Creates the context maps of requests, pages, operations and sessions. */
public final class ContextFactory {
  private ContextFactory() {
  }

  public static Map createNewLocalContext() {
    return new HashMap();
  }

  /** A copy of the given context. */
  public static Map createNewLocalContext(Map context) {
    return context == null ? new HashMap() : new HashMap(context);
  }

  public static Map createNewSessionContext() {
    return new HashMap();
  }
}
