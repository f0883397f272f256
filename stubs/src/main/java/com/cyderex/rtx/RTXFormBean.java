// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** Marks the web layer's form beans handed to the runtime. */
public interface RTXFormBean {
}
