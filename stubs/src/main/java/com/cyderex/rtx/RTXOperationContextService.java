// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The context (links, parameters, access) of an operation. */
public interface RTXOperationContextService extends RTXService {
  void checkAccessRights(Map operationContext, Map sessionContext) throws RTXException;

  void computeNewContext(Object resultBean, Map operationContext, Map sessionContext)
      throws RTXException;

  Collection getContainerParameterNames(Map operationContext) throws RTXException;

  String getParentContainerId();

  /** The link id for the result code, or blank. */
  String getPrimaryOutgoingLink(String resultCode);

  List getSecondaryIncomingLinkIds();

  boolean isSecure();

  void precomputeContext(Map operationContext, Map sessionContext) throws RTXException;
}
