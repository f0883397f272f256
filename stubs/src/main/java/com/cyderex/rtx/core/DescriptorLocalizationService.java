// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.dom4j.Element;

/**
 * Locales and type patterns of the model's "localization" element: each "type" has a name, a
 * generic type and a pattern, which a "pattern" child with a "locale" attribute overrides.
 */
public class DescriptorLocalizationService implements RTXLocalizationService {

    private final RTXManager rtx;
    private final Element localization;

    public DescriptorLocalizationService(RTXManager rtx, Element localization) {
        this.rtx = rtx;
        this.localization = localization;
    }

    public String getId() {
        return "_localization";
    }

    public RTXManager getManager() {
        return rtx;
    }

    public String getBundleStorageType() {
        return localization == null ? null : localization.attributeValue("bundleStorage");
    }

    public Locale getDefaultLocale() {
        String id = localization == null ? null : localization.attributeValue("defaultLocale");
        return id == null ? Locale.getDefault() : LocaleUtils.toLocale(id);
    }

    public Collection getLocales() {
        List locales = new ArrayList();
        if (localization != null) {
            for (Iterator i = localization.elementIterator("locale"); i.hasNext();) {
                locales.add(LocaleUtils.toLocale(((Element) i.next()).attributeValue("id")));
            }
        }
        return locales;
    }

    /** The first preferred locale the model supports, by language or whole; else the default one. */
    public Locale getLocale(List preferredLocales, Map localContext, Map sessionContext) {
        Collection locales = getLocales();
        for (Iterator i = preferredLocales == null ? null : preferredLocales.iterator(); i != null && i.hasNext();) {
            Locale preferred = (Locale) i.next();
            if (locales.contains(preferred)) return preferred;
            if (locales.contains(new Locale(preferred.getLanguage()))) return new Locale(preferred.getLanguage());
        }
        return getDefaultLocale();
    }

    private Element type(String typeId) {
        return localization == null || typeId == null ? null
            : (Element) localization.selectSingleNode("type[@id='" + typeId.replace("'", "") + "']");
    }

    public String getPattern(String typeId, Locale locale) {
        Element type = type(typeId);
        if (type == null) return null;
        for (Iterator i = type.elementIterator("pattern"); locale != null && i.hasNext();) {
            Element pattern = (Element) i.next();
            if (locale.toString().equals(pattern.attributeValue("locale"))
                || locale.getLanguage().equals(pattern.attributeValue("locale"))) {
                return pattern.getTextTrim();
            }
        }
        return type.attributeValue("pattern");
    }

    public Map getLocalePatterns(Locale locale) {
        Map patterns = new HashMap();
        for (Iterator i = getSubTypeIds().iterator(); i.hasNext();) {
            String typeId = (String) i.next();
            String pattern = getPattern(typeId, locale);
            if (pattern != null) patterns.put(typeId, pattern);
        }
        return patterns;
    }

    public Collection getSubTypeIds() {
        List ids = new ArrayList();
        if (localization != null) {
            for (Iterator i = localization.elementIterator("type"); i.hasNext();) {
                ids.add(((Element) i.next()).attributeValue("id"));
            }
        }
        return ids;
    }

    public String getTypeName(String typeId) {
        Element type = type(typeId);
        return type == null ? null : type.attributeValue("name");
    }

    public String getGenericType(String typeId) {
        Element type = type(typeId);
        return type == null ? typeId : type.attributeValue("generic", typeId);
    }
}
