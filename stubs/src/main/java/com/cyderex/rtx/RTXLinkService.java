// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** A link of the model. */
public interface RTXLinkService extends RTXService, RTXLinkInfoProvider {
  /** May be null. */
  String getFollowingLink();

  /** May be null. */
  RTXPageActions getPageActions();
}
