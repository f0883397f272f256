/*
 * Reports a fixed multi-page state: page "_error" is both opened and reached, no pages are closed,
 * and the window is a 400 by 400 modal with no effects.
 */
package com.cyderex.struts.exceptions;

import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ErrorMultiPageState implements MultiPageManagerService.MultiPageState {
  /**
   * Single shared instance; every getter returns a constant, so one object serves all callers.
   */
  static final ErrorMultiPageState INSTANCE = new ErrorMultiPageState();

  private static final ScopedId ERROR_PAGE_ID = ScopedId.of("_error");

  private static final Map ERROR_WINDOW_PARAMS;
  static {
    Map m = new HashMap();
    // Each value is stored as a string, so 400 becomes "400" and TRUE becomes "true".
    m.put("width", Integer.toString(400));
    m.put("height", Integer.toString(400));
    m.put("resizable", Boolean.TRUE.toString());
    m.put("closable", Boolean.TRUE.toString());
    m.put("draggable", Boolean.TRUE.toString());
    m.put("modal", Boolean.TRUE.toString());
    m.put("showEffect", "");
    m.put("hideEffect", "");
    // Made read-only because getOpenedWindowParams hands this same map to every caller.
    ERROR_WINDOW_PARAMS = Collections.unmodifiableMap(m);
  }

  @Override
  public List getClosedPages() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public ScopedId getOpenedPage() {
    return ERROR_PAGE_ID;
  }

  @Override
  public Map getOpenedWindowParams() {
    return ERROR_WINDOW_PARAMS;
  }

  @Override
  public ScopedId getReachedPage() {
    return ERROR_PAGE_ID;
  }

  @Override
  public int getReachedPageDepth() {
    return Integer.MAX_VALUE;
  }

  @Override
  public int getReachedPageLocalDepth() {
    return Integer.MAX_VALUE;
  }

}
