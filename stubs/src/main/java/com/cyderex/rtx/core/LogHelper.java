// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

/** Logging settings and the prefix of log lines. */
public final class LogHelper {
  private LogHelper() {
  }

  /** Milliseconds from which execution times are logged (system property, default 1000). */
  public static long getLogExecutionTimeThreshold() {
    return Long.getLong("com.cyderex.rtx.logExecutionTimeThreshold", 1000L).longValue();
  }

  /** "[sessionId][serviceId] " for the current thread, or null when neither is known. */
  public static String getQualifier() {
    String sessionId = ThreadLocalContext.sessionId();
    String serviceId = ThreadLocalContext.currentServiceId();
    if (sessionId == null && serviceId == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    if (sessionId != null) {
      sb.append('[').append(sessionId).append(']');
    }
    if (serviceId != null) {
      sb.append('[').append(serviceId).append(']');
    }
    return sb.append(' ').toString();
  }
}
