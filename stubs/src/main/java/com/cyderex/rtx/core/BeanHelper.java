// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.lang.reflect.Array;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;

/** Conversions of values and bean property access. */
public final class BeanHelper {
  private BeanHelper() {
  }

  /** An array, a collection or a single value as Object[]; null gives an empty array. */
  public static Object[] asObjectArray(Object value) {
    if (value == null) {
      return new Object[0];
    } else if (value instanceof Object[]) {
      return (Object[]) value;
    } else if (value instanceof Collection) {
      return ((Collection) value).toArray();
    } else if (value.getClass().isArray()) {
      Object[] result = new Object[Array.getLength(value)];
      for (int i = 0; i < result.length; i++) {
        result[i] = Array.get(value, i);
      }
      return result;
    }
    return new Object[] {value};
  }

  /**
   * Null-safe toString: null stays null; an array or a collection (such as the values of a
   * request parameter) gives its first element, or null when empty.
   */
  public static String asString(Object value) {
    if (value != null && (value.getClass().isArray() || value instanceof Collection)) {
      Object[] values = asObjectArray(value);
      return values.length == 0 ? null : asString(values[0]);
    }
    return value == null ? null : value.toString();
  }

  /** Like asObjectArray, with each element turned into a String. */
  public static String[] asStringArray(Object value) {
    if (value instanceof String[]) {
      return (String[]) value;
    }
    Object[] values = asObjectArray(value);
    String[] result = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = asString(values[i]);
    }
    return result;
  }

  /** A property of a bean (null bean gives null); failures name the service. */
  public static Object getBeanProperty(Object bean, String property, RTXService service)
      throws RTXException {
    if (bean == null) {
      return null;
    }
    try {
      return PropertyUtils.getProperty(bean, property);
    } catch (Exception e) {
      throw new RTXException("Unable to read property '" + property + "' of " + bean.getClass().getName(), e)
          .setService(service);
    }
  }
}
