// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** A session-context value that must release resources when the session ends. */
public interface RTXDisposable {
  void dispose();
}
