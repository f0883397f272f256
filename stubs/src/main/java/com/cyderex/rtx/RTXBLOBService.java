// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.io.OutputStream;

/** Streams BLOB contents. */
public interface RTXBLOBService {
  void writeBLOB(RTXBLOBData blob, OutputStream out) throws RTXException;
}
