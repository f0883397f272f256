// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Map;

/** Obtains (and usually logs in with) the credentials of an external sign-on. */
public interface RTXCredentialsService {
  Pair getCredentials(Map localContext, Map sessionContext, RTXManager rtx)
      throws RTXPermissionException, RTXException;
}
