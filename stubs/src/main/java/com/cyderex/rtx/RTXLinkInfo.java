// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** What a link needs to be rendered and followed. */
public interface RTXLinkInfo {
  /** Parameter name to value. */
  Map computeFormParameters(RTXFormBean formBean);

  Map computeLinkParameters(Map localContext, Map sessionContext, String[] positions,
      boolean selectiveRefresh) throws RTXException;

  boolean createNewMultiSession();

  Set getPreservedTargetParameterNames(boolean selectiveRefresh);

  Collection getPropagatedTargetParameterNames();

  String getSourceId();

  String getSourcePage();

  String getTargetId();

  boolean isCompanion();

  boolean isLandmarkLink();

  boolean isLinkIdRequiredByTarget();

  boolean isSecure();

  boolean isStartPageIdRequiredByTarget();

  boolean isTargetAccessible();
}
