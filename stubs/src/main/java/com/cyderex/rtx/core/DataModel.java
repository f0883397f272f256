// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

/** The data model: entities and the databases that store them. */
public interface DataModel {
  /** A property ("url", "cloudDbName", ...) of a database; null if absent. */
  String getDatabaseProperty(String databaseId, String property);
}
