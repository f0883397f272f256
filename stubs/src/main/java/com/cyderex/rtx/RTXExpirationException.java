// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** The request refers to an invalid or expired context. */
public class RTXExpirationException extends RTXException {
  private static final long serialVersionUID = 1L;

  private final String fallbackSiteView;

  /** @param fallbackSiteView "modelId.siteViewId" to go to instead, or null */
  public RTXExpirationException(String message, String fallbackSiteView) {
    super(message);
    this.fallbackSiteView = fallbackSiteView;
  }

  public String getFallbackSiteView() {
    return fallbackSiteView;
  }
}
