// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;

import java.util.Map;

/** An enterprise session shared by the models of the application. */
public interface RTXSession {
  /** Returns the context to use from then on. */
  Map bind(Map sessionContext) throws RTXException;

  String getId();

  boolean isBound(Map sessionContext);

  void removeModelListener(String modelId);

  /** Returns the context to keep using. */
  Map unbind(Map sessionContext) throws RTXException;
}
