// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/** An id within a module context: "id" or "id@moduleContextId". */
public final class ScopedId implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String moduleContextId;

  private ScopedId(String id, String moduleContextId) {
    this.id = id;
    this.moduleContextId = moduleContextId;
  }

  public static ScopedId of(String id) {
    return new ScopedId(id, null);
  }

  public static ScopedId of(String id, ModuleContext moduleContext) {
    return of(id, moduleContext == null ? null : moduleContext.toString());
  }

  public static ScopedId of(String id, String moduleContextId) {
    return new ScopedId(id, StringUtils.isEmpty(moduleContextId) ? null : moduleContextId);
  }

  public String getId() {
    return id;
  }

  /** May be null. */
  public String getModuleContextId() {
    return moduleContextId;
  }

  public String toString() {
    return moduleContextId == null ? id : id + "@" + moduleContextId;
  }

  public boolean equals(Object o) {
    return o instanceof ScopedId && ObjectUtils.equals(id, ((ScopedId) o).id)
        && ObjectUtils.equals(moduleContextId, ((ScopedId) o).moduleContextId);
  }

  public int hashCode() {
    return toString().hashCode();
  }
}
