// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import com.cyderex.rtx.log.Log;

import java.util.Map;

/** An operation; its result bean has a String property "resultCode". */
public interface RTXOperationUnitService extends RTXService {
  Object execute(Map operationContext, Map sessionContext) throws RTXException;

  Log getLog();

  void logInfo(String message);
}
