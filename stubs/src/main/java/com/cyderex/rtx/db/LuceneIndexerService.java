// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Map;

/** Builds full-text indices. */
public interface LuceneIndexerService extends RTXService {
  void buildIndices(Map parameters) throws RTXException;
}
