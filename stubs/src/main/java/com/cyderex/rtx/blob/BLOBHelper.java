// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** BLOB files: lookup under the work directory and clean-up of virtual files. */
public final class BLOBHelper {
  private BLOBHelper() {
  }

  /** Deletes the given java.io.File elements, logging those that cannot be deleted. */
  public static void deleteVirtualFiles(Set files, Log log) {
    if (files == null) {
      return;
    }
    for (Iterator i = files.iterator(); i.hasNext();) {
      File file = (File) i.next();
      if (file != null && file.exists() && !file.delete() && log != null) {
        log.error("Unable to delete virtual file " + file);
      }
    }
  }

  /** The BLOB at "relative/path?key=value&..." under the work directory of rtx. */
  public static RTXBLOBData getRTXBLOBData(String reference, RTXManager rtx) throws RTXException {
    String path = StringUtils.substringBefore(reference, "?");
    Map keyValues = new LinkedHashMap();
    String[] pairs = StringUtils.split(StringUtils.substringAfter(reference, "?"), '&');
    for (int i = 0; i < pairs.length; i++) {
      keyValues.put(StringUtils.substringBefore(pairs[i], "="), StringUtils.substringAfter(pairs[i], "="));
    }
    try {
      File root = new File(rtx.getWorkDirectory()).getCanonicalFile();
      File file = new File(root, StringUtils.removeStart(path, "/")).getCanonicalFile();
      if (!file.getPath().startsWith(root.getPath() + File.separator)) {
        throw new RTXException("BLOB reference outside the work directory: " + reference);
      }
      return new FileBLOBData(file, keyValues);
    } catch (IOException e) {
      throw new RTXException("Unable to resolve BLOB reference " + reference, e);
    }
  }
}
