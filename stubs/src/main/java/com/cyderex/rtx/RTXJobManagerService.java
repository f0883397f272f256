// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Map;

/** Runs background jobs tied to sessions. */
public interface RTXJobManagerService extends RTXService {
  void sessionAboutToDestroy(Map sessionContext) throws RTXException;

  void sessionCreate(Map sessionContext) throws RTXException;
}
