// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Map;

/** Renders layout resources. */
public interface LayoutService extends RTXService {
  String evaluateResourceContent(String resourceName, String initialContent, Map variables,
      Map localContext, Map sessionContext) throws RTXException;
}
