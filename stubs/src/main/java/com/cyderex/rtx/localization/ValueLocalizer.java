// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;

import java.util.Locale;

/** Turns localized text into the canonical value of a type. */
public interface ValueLocalizer {
  Object delocalize(String text, Locale locale, String pattern) throws RTXException;
}
