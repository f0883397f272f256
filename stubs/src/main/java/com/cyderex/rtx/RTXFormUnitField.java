// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

/** A field of a form unit. */
public interface RTXFormUnitField {
  String getId();

  /** The indexed list property holding the field, or null. */
  String getIndexedListProperty();

  String getName();

  /** The type id ("blob" is special). */
  String getType();

  RTXFormUnitService getUnitService();

  boolean isLocalized();
}
