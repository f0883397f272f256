// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.security.RTXSigner;

/** Whether and how URLs are signed. */
public interface SecurityConfig {
  RTXSigner getDigestSigner();

  boolean isDigestWithSession();

  boolean isEnabled();
}
