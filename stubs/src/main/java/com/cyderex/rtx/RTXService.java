// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** Common type of the runtime's services. */
public interface RTXService {
  String getId();

  RTXManager getManager();
}
