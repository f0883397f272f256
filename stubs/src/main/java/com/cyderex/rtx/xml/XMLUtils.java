// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.xml;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/** XML helpers (dom4j). */
public final class XMLUtils {
  private XMLUtils() {
  }

  /** Writes the document, indented, in UTF-8; the writer is flushed, not closed. */
  public static void serialize(Document document, Writer writer) throws IOException {
    OutputFormat format = OutputFormat.createPrettyPrint();
    format.setEncoding("UTF-8");
    new XMLWriter(writer, format).write(document);
    writer.flush();
  }
}
