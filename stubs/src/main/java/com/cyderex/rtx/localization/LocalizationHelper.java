// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Typed values of the generic types. Canonical text: "integer", "float", "decimal" as
 * Java numbers, "date" yyyy-MM-dd, "time" HH:mm:ss, "timestamp" yyyy-MM-dd HH:mm:ss,
 * "boolean" true/false; any other type is plain text.
 */
public final class LocalizationHelper {
  private LocalizationHelper() {
  }

  public static ValueLocalizer getLocalizer(final String genericType) {
    return new ValueLocalizer() {
      public Object delocalize(String text, Locale locale, String pattern) throws RTXException {
        if (StringUtils.isBlank(text)) {
          return null;
        }
        String canonical = canonicalPattern(genericType);
        if (canonical != null) {
          DateFormat in;
          if (!StringUtils.isBlank(pattern)) {
            in = new SimpleDateFormat(pattern, locale);
          } else if ("date".equals(genericType)) {
            in = DateFormat.getDateInstance(DateFormat.SHORT, locale);
          } else if ("time".equals(genericType)) {
            in = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
          } else {
            in = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
          }
          return new SimpleDateFormat(canonical).format((Date) parse(in, text));
        } else if ("integer".equals(genericType) || "float".equals(genericType) || "decimal".equals(genericType)) {
          NumberFormat in = StringUtils.isBlank(pattern) ? NumberFormat.getInstance(locale)
              : new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
          if (in instanceof DecimalFormat) {
            ((DecimalFormat) in).setParseBigDecimal(true);
          }
          Number n = (Number) parse(in, text);
          return n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n.toString();
        }
        return text;
      }
    };
  }

  private static Object parse(Format format, String text) throws RTXException {
    ParsePosition position = new ParsePosition(0);
    Object value = format.parseObject(text.trim(), position);
    if (value == null || position.getIndex() != text.trim().length()) {
      throw new RTXException("Unparsable value '" + text + "'");
    }
    return value;
  }

  private static String canonicalPattern(String genericType) {
    return "date".equals(genericType) ? "yyyy-MM-dd" : "time".equals(genericType) ? "HH:mm:ss"
        : "timestamp".equals(genericType) ? "yyyy-MM-dd HH:mm:ss" : null;
  }

  /** The canonical text as a typed value; blank gives null. */
  public static Object getTypedValue(String genericType, String value) throws RTXException {
    if (StringUtils.isBlank(value)) {
      return null;
    }
    try {
      if ("integer".equals(genericType)) {
        return new BigDecimal(value.trim()).toBigIntegerExact();
      } else if ("float".equals(genericType)) {
        return Double.valueOf(value.trim());
      } else if ("decimal".equals(genericType)) {
        return new BigDecimal(value.trim());
      } else if ("boolean".equals(genericType)) {
        return Boolean.valueOf(value.trim());
      } else if ("date".equals(genericType)) {
        return java.sql.Date.valueOf(value.trim());
      } else if ("time".equals(genericType)) {
        return java.sql.Time.valueOf(value.trim());
      } else if ("timestamp".equals(genericType)) {
        return java.sql.Timestamp.valueOf(value.trim());
      }
      return value;
    } catch (RuntimeException e) {
      throw new RTXException("Value '" + value + "' is not of type " + genericType, e);
    }
  }

  /** A module is localized when the application has more than one locale. */
  public static boolean isModuleLocalized(String moduleId, Map localContext, RTXManager rtx)
      throws RTXException {
    return rtx.getLocalizationService().getLocales().size() > 1;
  }
}
