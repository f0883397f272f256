// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Collection;
import java.util.Map;

/** The parameters of a page or operation container. */
public interface RTXParameterService extends RTXService {
  Collection getContainerParameterNames() throws RTXException;

  Collection getContainerParameterNames(Map pageContext) throws RTXException;

  Collection getContainerParameterNames(String unitId) throws RTXException;

  String getParentModuleId();

  /** Elements are Sets of parameter names. */
  Collection getPreservedByFormsParameterGroups();

  String[] getURLFragments();

  boolean isLinkIdRequired();
}
