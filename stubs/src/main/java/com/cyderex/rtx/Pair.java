// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.io.Serializable;

/** Two values held together. */
public class Pair implements Serializable {
  private static final long serialVersionUID = 1L;

  public Object first;
  public Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
