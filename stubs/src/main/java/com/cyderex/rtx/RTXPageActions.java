// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.List;
import java.util.Map;

/** Pages to close and to open in windows. */
public interface RTXPageActions {
  List getClosedPagesLists();

  String getOpenedPage();

  Map getWindowParams();

  boolean isClosedPagePrepare();
}
