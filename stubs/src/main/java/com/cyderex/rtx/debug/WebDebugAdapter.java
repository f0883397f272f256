// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.debug;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

/** Hooks around HTTP requests for debugging; logs each request's duration at debug level. */
public class WebDebugAdapter {
  private static final Log LOG = LogFactory.getLog(WebDebugAdapter.class);
  private static final String START = "com.cyderex.rtx.debug.START";
  private static final Map ADAPTERS = new WeakHashMap();

  public static synchronized WebDebugAdapter getInstance(RTXManager rtx) {
    WebDebugAdapter adapter = (WebDebugAdapter) ADAPTERS.get(rtx);
    if (adapter == null) {
      adapter = new WebDebugAdapter();
      ADAPTERS.put(rtx, adapter);
    }
    return adapter;
  }

  public void startedHttpRequest(HttpServletRequest request) {
    request.setAttribute(START, Long.valueOf(System.currentTimeMillis()));
  }

  public void finishedHttpRequest(HttpServletRequest request) {
    Long start = (Long) request.getAttribute(START);
    if (start != null && LOG.isDebugEnabled()) {
      LOG.debug(request.getRequestURI() + " took " + (System.currentTimeMillis() - start.longValue()) + " ms");
    }
  }
}
