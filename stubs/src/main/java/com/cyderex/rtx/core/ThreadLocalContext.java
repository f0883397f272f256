// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.rtx.RTXManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/** Per-thread (per-request) values: a map, the session, the manager and a stack of service ids. */
public final class ThreadLocalContext {
  private static final class State {
    final Map values = new HashMap();
    final LinkedList services = new LinkedList();
    Map sessionContext;
    String sessionId;
    RTXManager rtx;
  }

  private static final SafeThreadLocal STATE = new SafeThreadLocal() {
    protected Object initialValue() {
      return new State();
    }
  };

  private ThreadLocalContext() {
  }

  private static State state() {
    return (State) STATE.get();
  }

  /** May be null. */
  public static Map getSessionContext() {
    return state().sessionContext;
  }

  public static Object getValue(String key) {
    return state().values.get(key);
  }

  public static void popService() {
    LinkedList services = state().services;
    if (!services.isEmpty()) {
      services.removeFirst();
    }
  }

  public static void pushService(String serviceId) {
    state().services.addFirst(serviceId);
  }

  public static void resetValues() {
    STATE.remove();
  }

  public static void setRTXManager(RTXManager rtx) {
    state().rtx = rtx;
  }

  public static void setSessionContext(Map sessionContext) {
    state().sessionContext = sessionContext;
  }

  public static void setSessionId(String sessionId) {
    state().sessionId = sessionId;
  }

  /** A null value removes the key. */
  public static void setValue(String key, Object value) {
    if (value == null) {
      state().values.remove(key);
    } else {
      state().values.put(key, value);
    }
  }

  static String sessionId() {
    return state().sessionId;
  }

  static String currentServiceId() {
    LinkedList services = state().services;
    return services.isEmpty() ? null : (String) services.getFirst();
  }
}
