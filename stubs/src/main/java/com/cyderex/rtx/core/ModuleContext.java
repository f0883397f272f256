// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * A chain of sub-context (module) ids. Serialized form: the ids joined by "." (on parsing "_"
 * also separates them), then optionally "!" and flags: a = ajax, p = protected, s = secure.
 * The empty context is "".
 */
public final class ModuleContext implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final ModuleContext EMPTY = new ModuleContext(new String[0], "", null);

  private final String[] steps;
  private final String flags;
  private final transient RTXManager rtx;

  private ModuleContext(String[] steps, String flags, RTXManager rtx) {
    this.steps = steps;
    this.flags = flags;
    this.rtx = rtx;
  }

  public static ModuleContext provideEmpty() {
    return EMPTY;
  }

  public static ModuleContext provideNew(String value, RTXManager rtx) {
    String[] steps = StringUtils.split(StringUtils.substringBefore(value, "!"), "._");
    String flags = StringUtils.defaultString(StringUtils.substringAfter(value, "!"));
    return new ModuleContext(steps == null ? new String[0] : steps, flags, rtx);
  }

  /** True if the service's parent module is neither the context's parent nor one of its steps. */
  public boolean contextChanged(RTXService service) throws RTXException {
    if (isEmpty() || service == null) {
      return false;
    }
    String parent = parentModuleOf(service.getManager(), service.getId());
    return parent == null
        || !(parent.equals(getParentModuleId()) || Arrays.asList(steps).contains(parent));
  }

  public String getContextValue(String separator) {
    return StringUtils.join(steps, separator);
  }

  public String getJspPageContextSuffix() {
    return isEmpty() ? "" : "_" + getContextValue("_");
  }

  /** The module holding the first step; null for the empty context or when unknown. */
  public String getParentModuleId() throws RTXException {
    return isEmpty() ? null : parentModuleOf(rtx, steps[0]);
  }

  private static String parentModuleOf(RTXManager manager, String id) throws RTXException {
    if (manager == null || !manager.serviceExists(id + ".params")) {
      return null;
    }
    return manager.getParameterService(id).getParentModuleId();
  }

  public boolean isAjax() {
    return flags.indexOf('a') >= 0;
  }

  public boolean isEmpty() {
    return steps.length == 0;
  }

  public boolean isProtected() {
    return flags.indexOf('p') >= 0;
  }

  public boolean isSecure() {
    return flags.indexOf('s') >= 0;
  }

  public String toString() {
    return flags.length() == 0 ? getContextValue(".") : getContextValue(".") + "!" + flags;
  }

  public boolean equals(Object o) {
    return o instanceof ModuleContext && toString().equals(o.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }
}
