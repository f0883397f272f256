// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.io.InputStream;
import java.util.Map;

/** Binary content (an uploaded or stored file). */
public interface RTXBLOBData {
  boolean fileExists() throws RTXException;

  String getAttributeId();

  String getExtension();

  Map getKeyValues();

  /** The content length, or a value <= 0 when unknown. */
  long getLength() throws RTXException;

  String getName();

  RTXTransaction getTransaction();

  boolean isDB();

  boolean isVirtual();

  InputStream openFileInputStream() throws RTXException;

  void setFileName(String fileName);

  void setTransaction(Map operationContext) throws RTXException;
}
