// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A page of the model. */
public interface RTXPageService extends RTXService {
  /** Null when the link is not accessible. */
  RTXLinkInfo computeLinkInfo(String linkId, Map localContext, Map sessionContext)
      throws RTXException;

  void computePage(Map pageContext, Map sessionContext) throws RTXException;

  boolean evaluateCondition(String conditionId, String[] indexes, Map localContext,
      Map sessionContext) throws RTXException;

  Set getAlternativeIds();

  /** RTXFormUnitService elements. */
  Collection getFormBasedUnits() throws RTXException;

  /** Null when the page has no master page. */
  RTXPageService getMasterPageService(ModuleContext moduleContext) throws RTXException;

  String getParentContainerId();

  Collection getUnitIds();

  /** Null when the layout is unknown to the page. */
  Boolean isLayoutRefreshed(String layoutId, Map localContext, Map sessionContext)
      throws RTXException;

  boolean isMasterPageService();

  boolean isProtected();

  boolean isSecure();

  boolean usesClientPropagation();

  boolean usesServerPropagation();
}
