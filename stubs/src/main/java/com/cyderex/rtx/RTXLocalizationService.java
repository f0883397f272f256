// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Locales, types and patterns of the application. */
public interface RTXLocalizationService {
  /** "database" when the bundle is stored in the database. */
  String getBundleStorageType();

  Locale getDefaultLocale();

  String getGenericType(String typeId);

  Locale getLocale(List preferredLocales, Map localContext, Map sessionContext)
      throws RTXException;

  /** Type id to pattern. */
  Map getLocalePatterns(Locale locale);

  /** Locale elements. */
  Collection getLocales();

  String getPattern(String typeId, Locale locale) throws RTXException;

  Collection getSubTypeIds();

  String getTypeName(String typeId);
}
