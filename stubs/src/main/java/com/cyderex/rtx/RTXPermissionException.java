// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** Access to a service was denied. */
public class RTXPermissionException extends RTXException {
  private static final long serialVersionUID = 1L;

  private final String serviceId;
  private final String protectedId;

  public RTXPermissionException(String message, String serviceId, String protectedId) {
    super(message + " [service: " + serviceId + ", protected: " + protectedId + "]");
    this.serviceId = serviceId;
    this.protectedId = protectedId;
  }
}
