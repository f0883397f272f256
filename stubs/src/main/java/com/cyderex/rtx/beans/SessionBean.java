// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.beans;

/** A bean kept in the session context while it stays valid. */
public interface SessionBean {
  /** True: the bean lives for the current request only. */
  boolean isRequestDuration();

  /** False: the bean is dropped when the page is shown. */
  boolean isValid(String pageId);
}
