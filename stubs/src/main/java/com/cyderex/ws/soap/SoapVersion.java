// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.ws.soap;

/** The SOAP versions. */
public enum SoapVersion {
  SOAP_11,
  SOAP_12
}
