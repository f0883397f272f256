// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.util.Collection;

/** The application: its models and their runtime managers. */
public interface RTXApplication {
  /** A dedicated manager for a sub-model. */
  RTXManager createRuntimeManager(RuntimeConfiguration configuration) throws RTXException;

  RuntimeConfiguration getConfiguration();

  Collection getModelIds();

  /** The model name used in URLs "/app/model/". */
  String getModelName(String modelId);

  String getName();

  /** The manager of the top module. */
  RTXManager getRuntimeManager() throws RTXException;

  RTXManager getRuntimeManager(String modelId) throws RTXException;

  /** Null when there are no enterprise sessions. */
  RTXSessionManager getSessionManager();

  void notifyCanStart(String modelId);

  void notifyCanStop(String modelId);
}
