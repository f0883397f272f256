// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.commons.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/** A ThreadLocal whose values can all be cleared for the current (pooled) thread at once. */
public class SafeThreadLocal extends ThreadLocal {
  private static final Set INSTANCES = Collections.newSetFromMap(new WeakHashMap());

  public SafeThreadLocal() {
    synchronized (INSTANCES) {
      INSTANCES.add(this);
    }
  }

  /** Removes the current thread's value of every SafeThreadLocal. */
  public static void cleanupCurrentThread() {
    ArrayList all;
    synchronized (INSTANCES) {
      all = new ArrayList(INSTANCES);
    }
    for (Iterator i = all.iterator(); i.hasNext();) {
      ((ThreadLocal) i.next()).remove();
    }
  }
}
