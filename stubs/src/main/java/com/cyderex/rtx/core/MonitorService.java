// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Counts the executions of services, one monitor per runtime manager. */
public class MonitorService {
  private static final Log LOG = LogFactory.getLog(MonitorService.class);
  private static final Map MONITORS = new WeakHashMap();

  private final Map counts = new HashMap();

  public static synchronized MonitorService get(RTXManager rtx) {
    MonitorService monitor = (MonitorService) MONITORS.get(rtx);
    if (monitor == null) {
      monitor = new MonitorService();
      MONITORS.put(rtx, monitor);
    }
    return monitor;
  }

  /** Records that the service is about to run with the given context. */
  public void track(String serviceId, Map context) {
    long count;
    synchronized (counts) {
      Long previous = (Long) counts.get(serviceId);
      count = previous == null ? 1 : previous.longValue() + 1;
      counts.put(serviceId, Long.valueOf(count));
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Running " + serviceId + " (#" + count + ", "
          + (context == null ? 0 : context.size()) + " context entries)");
    }
  }
}
