// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import java.io.Serializable;

/** What to do after a validation rule: go on with the NEXT rule or SKIP the remaining ones. */
public final class NextValidationPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final NextValidationPolicy NEXT = new NextValidationPolicy("NEXT");
  public static final NextValidationPolicy SKIP = new NextValidationPolicy("SKIP");

  private final String name;

  private NextValidationPolicy(String name) {
    this.name = name;
  }

  private Object readResolve() {
    return SKIP.name.equals(name) ? SKIP : NEXT;
  }

  public String toString() {
    return name;
  }
}
