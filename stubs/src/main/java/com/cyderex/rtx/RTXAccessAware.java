// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Map;

/** A service that decides itself whether the current user may run it. */
public interface RTXAccessAware {
  boolean isAccessible(Map localContext, Map sessionContext) throws RTXException;
}
