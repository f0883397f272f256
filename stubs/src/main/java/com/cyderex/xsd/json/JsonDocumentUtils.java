// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.xsd.json;

import java.io.IOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON helpers (Jackson). */
public final class JsonDocumentUtils {
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

  private JsonDocumentUtils() {
  }

  /** Writes the node; the writer is flushed, not closed. */
  public static void serialize(JsonNode node, Writer writer) throws IOException {
    MAPPER.writeValue(writer, node);
    writer.flush();
  }
}
