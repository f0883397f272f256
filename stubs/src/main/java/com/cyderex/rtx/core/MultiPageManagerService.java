// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXService;

import java.util.List;
import java.util.Map;

/** Pages shown in windows on top of the main page. */
public interface MultiPageManagerService extends RTXService {
  /** The pages closed, opened and reached by a navigation. */
  interface MultiPageState {
    List getClosedPages();

    ScopedId getOpenedPage();

    Map getOpenedWindowParams();

    ScopedId getReachedPage();

    int getReachedPageDepth();

    /** Above 0 when the page runs inside a window. */
    int getReachedPageLocalDepth();
  }

  MultiPageState completeNavigation(ScopedId target, Map localContext, Map sessionContext)
      throws RTXException;

  void executeActions(RTXPageActions actions, ModuleContext moduleContext, Map localContext,
      Map sessionContext) throws RTXException;

  void roolbackAllShells(Map localContext, Map sessionContext) throws RTXException;

  MultiPageState wrapMultiPage(MultiPageState state, ScopedId window);
}
