// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import java.io.IOException;
import java.io.InputStream;

/** Finds the resources (descriptors, configuration) of a deployed application. */
public interface ResourceLocator {
  /** The resource at the given relative path, or null if there is none. */
  InputStream getInputStream(String path) throws IOException;
}
