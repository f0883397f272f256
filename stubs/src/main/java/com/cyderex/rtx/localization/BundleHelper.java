// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * The bundle stored in the database, "lang.key" to message. In this stand-in the store is a
 * map in the application context under STORE.
 */
public final class BundleHelper {
  static final String STORE = "com.cyderex.rtx.localization.DATABASE_BUNDLE";

  private BundleHelper() {
  }

  /** first: keys missing for some language of the application; second: keys of unknown languages. */
  public static Pair computeBundleDifferences(RTXManager rtx) throws RTXException {
    RTXLocalizationService i18n = rtx.getLocalizationService();
    String defaultLanguage = i18n.getDefaultLocale().getLanguage();
    Set languages = new HashSet();
    for (Iterator i = i18n.getLocales().iterator(); i.hasNext();) {
      languages.add(((Locale) i.next()).getLanguage());
    }
    Map data = loadDatabaseBundleData(rtx);
    Set referenceKeys = new TreeSet();
    List invalid = new ArrayList();
    for (Iterator i = data.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      String language = StringUtils.substringBefore(key, ".");
      if (!languages.contains(language)) {
        invalid.add(key);
      } else if (language.equals(defaultLanguage)) {
        referenceKeys.add(StringUtils.substringAfter(key, "."));
      }
    }
    List missing = new ArrayList();
    for (Iterator l = languages.iterator(); l.hasNext();) {
      String language = (String) l.next();
      for (Iterator k = referenceKeys.iterator(); k.hasNext();) {
        String key = language + "." + k.next();
        if (!data.containsKey(key)) {
          missing.add(key);
        }
      }
    }
    return new Pair(missing, invalid);
  }

  /** A copy of the stored messages. */
  public static Map loadDatabaseBundleData(RTXManager rtx) {
    Map store = store(rtx);
    synchronized (store) {
      return new HashMap(store);
    }
  }

  /** Adds the missing keys with the default language's message and removes the invalid ones. */
  public static void synchronizeDatabaseBundleData(RTXManager rtx) throws RTXException {
    Pair differences = computeBundleDifferences(rtx);
    String defaultLanguage = rtx.getLocalizationService().getDefaultLocale().getLanguage();
    Map store = store(rtx);
    synchronized (store) {
      for (Iterator i = ((List) differences.first).iterator(); i.hasNext();) {
        String key = (String) i.next();
        store.put(key, store.get(defaultLanguage + "." + StringUtils.substringAfter(key, ".")));
      }
      store.keySet().removeAll((List) differences.second);
    }
  }

  private static Map store(RTXManager rtx) {
    Map applicationContext = rtx.getApplicationContext();
    synchronized (applicationContext) {
      Map store = (Map) applicationContext.get(STORE);
      if (store == null) {
        store = new HashMap();
        applicationContext.put(STORE, store);
      }
      return store;
    }
  }
}
