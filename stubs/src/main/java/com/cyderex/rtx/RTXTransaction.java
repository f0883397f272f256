// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** A transaction of the runtime. */
public interface RTXTransaction {
}
