// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Locale;
import java.util.Map;

/** The message bundle of the application. */
public interface I18NBundle {
  String getMessage(Locale locale, String key);

  /** Replaces the messages stored in the database ("lang.key" to message). */
  void setMessages(Map messages) throws RTXException;

  void setRuntimeManager(RTXManager rtx) throws RTXException;
}
