// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The "_blob" service: copies a BLOB's content to a stream. */
public class BLOBService implements RTXBLOBService, RTXService {
  private final RTXManager rtx;

  public BLOBService(RTXManager rtx) {
    this.rtx = rtx;
  }

  public String getId() {
    return "_blob";
  }

  public RTXManager getManager() {
    return rtx;
  }

  public void writeBLOB(RTXBLOBData blob, OutputStream out) throws RTXException {
    if (!blob.fileExists()) {
      throw new RTXException("No content for BLOB " + blob.getName());
    }
    InputStream in = blob.openFileInputStream();
    try {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      out.flush();
    } catch (IOException e) {
      throw new RTXException("Unable to write BLOB " + blob.getName(), e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        // nothing left to read
      }
    }
  }
}
