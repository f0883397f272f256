// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.ArrayList;
import java.util.List;

/** The runtime's checked exception; it may name the service where it occurred and carry hints. */
public class RTXException extends Exception implements ErrorHints {
  private static final long serialVersionUID = 1L;

  private final List hints = new ArrayList();
  private transient RTXService service;

  public RTXException(String message) {
    super(message);
  }

  public RTXException(String message, Throwable cause) {
    super(message, cause);
  }

  public RTXException addHint(String hint) {
    hints.add(hint);
    return this;
  }

  public List getHints() {
    return hints;
  }

  public RTXService getService() {
    return service;
  }

  public RTXException setService(RTXService service) {
    this.service = service;
    return this;
  }
}
