// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.security;

/** A signer for URLs: where the signature goes and whether the path is signed. */
public interface RTXUriSigner extends RTXSigner {
  /** Below 0: in the "CRC" query parameter; else the index of the path segment. */
  int getSignaturePathPosition();

  /** True: the decoded path is the first signed token. */
  boolean signWithPath();
}
