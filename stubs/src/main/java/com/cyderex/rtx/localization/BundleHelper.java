// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorModelService;
import com.cyderex.rtx.db.HibernateService;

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
import org.hibernate.Session;

/**
 * The bundle stored in the database that the model's "localization" element names in
 * "bundleDatabase": table BUNDLE_MESSAGE, whose MESSAGE_KEY "lang.key" holds MESSAGE_TEXT.
 */
public final class BundleHelper {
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

  /** The stored messages. */
  public static Map loadDatabaseBundleData(RTXManager rtx) throws RTXException {
    Session session = openSession(rtx);
    try {
      Map data = new HashMap();
      for (Iterator i = session.createSQLQuery("select MESSAGE_KEY, MESSAGE_TEXT from BUNDLE_MESSAGE")
          .list().iterator(); i.hasNext();) {
        Object[] row = (Object[]) i.next();
        data.put(row[0], row[1]);
      }
      return data;
    } finally {
      session.close();
    }
  }

  /** Adds the missing keys with the default language's message and removes the invalid ones. */
  public static void synchronizeDatabaseBundleData(RTXManager rtx) throws RTXException {
    Pair differences = computeBundleDifferences(rtx);
    String defaultLanguage = rtx.getLocalizationService().getDefaultLocale().getLanguage();
    Map data = loadDatabaseBundleData(rtx);
    Session session = openSession(rtx);
    try {
      session.beginTransaction();
      for (Iterator i = ((List) differences.first).iterator(); i.hasNext();) {
        String key = (String) i.next();
        session.createSQLQuery("insert into BUNDLE_MESSAGE (MESSAGE_KEY, MESSAGE_TEXT) values (?, ?)")
            .setParameter(0, key)
            .setParameter(1, data.get(defaultLanguage + "." + StringUtils.substringAfter(key, ".")))
            .executeUpdate();
      }
      for (Iterator i = ((List) differences.second).iterator(); i.hasNext();) {
        session.createSQLQuery("delete from BUNDLE_MESSAGE where MESSAGE_KEY = ?")
            .setParameter(0, i.next()).executeUpdate();
      }
      session.getTransaction().commit();
    } finally {
      session.close();
    }
  }

  private static Session openSession(RTXManager rtx) throws RTXException {
    DescriptorModelService ms = (DescriptorModelService) rtx.getModelService();
    String dbId = ms.getModel().element("localization").attributeValue("bundleDatabase");
    return HibernateService.get(dbId, ms).getSessionFactory().openSession();
  }
}
