// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

/** Access control of a model's modules. */
public interface AccessService {
  /** The domain name of the model's modules; may be blank. */
  String getModuleDomainName();
}
