// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/** A BLOB stored as a file. */
class FileBLOBData implements RTXBLOBData {
  private File file;
  private final Map keyValues;

  FileBLOBData(File file, Map keyValues) {
    this.file = file;
    this.keyValues = keyValues;
  }

  public boolean fileExists() {
    return file.isFile();
  }

  /** A plain file belongs to no entity attribute. */
  public String getAttributeId() {
    return null;
  }

  public String getExtension() {
    return StringUtils.substringAfterLast(file.getName(), ".");
  }

  public Map getKeyValues() {
    return keyValues;
  }

  public long getLength() {
    return file.length();
  }

  public String getName() {
    return file.getName();
  }

  public RTXTransaction getTransaction() {
    return null;
  }

  public boolean isDB() {
    return false;
  }

  public boolean isVirtual() {
    return false;
  }

  public InputStream openFileInputStream() throws RTXException {
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new RTXException("Unable to open " + file, e);
    }
  }

  public void setFileName(String fileName) {
    file = new File(file.getParentFile(), fileName);
  }

  public void setTransaction(Map operationContext) {
    // files take no part in transactions
  }
}
