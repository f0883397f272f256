// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Map;

/** Logs a user in and fills the session parameters (user, group, ...). */
public interface RTXAuthenticationService {
  void performLogin(String userName, String password, Map localContext, Map sessionContext)
      throws RTXException;
}
