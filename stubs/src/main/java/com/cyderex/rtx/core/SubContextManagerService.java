// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Map;

/** Sub contexts opened while navigating into modules. */
public interface SubContextManagerService extends RTXService {
  void discardAllSubContexts(Map localContext, Map sessionContext) throws RTXException;

  boolean isContextAlwaysValid(Map localContext) throws RTXException;

  boolean isContextValid(Map localContext, Map sessionContext) throws RTXException;

  void openSubContext(ScopedId id, Object data, Map localContext, Map sessionContext)
      throws RTXException;

  void reachDestination(Map localContext, Map sessionContext) throws RTXException;

  void rollbackAllSubContexts(Map localContext, Map sessionContext) throws RTXException;
}
