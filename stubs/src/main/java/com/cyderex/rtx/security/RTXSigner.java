// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.security;

/** Signs data (URL tokens) with a secret. */
public interface RTXSigner {
  /** The signature of data; never throws a checked exception. */
  byte[] sign(byte[] data);

  /** The seed mixed into the signatures, or null. */
  String getSeed();
}
