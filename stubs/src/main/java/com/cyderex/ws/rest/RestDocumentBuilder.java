// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.ws.rest;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * REST error documents. XML: error/cause(@exception, text message)/detail. JSON:
 * {"error": {"message", "exception", "exceptionMessage", "detail"}}. A Throwable detail is its
 * stack trace.
 */
public final class RestDocumentBuilder {
  private RestDocumentBuilder() {
  }

  public static Element addError(Document document) {
    return document.addElement("error");
  }

  public static void addErrorCause(Element error, String message, Throwable t) {
    Element cause = error.addElement("cause");
    if (t != null) {
      cause.addAttribute("exception", t.getClass().getName());
    }
    cause.setText(message == null ? "" : message);
  }

  public static void addErrorDetail(Element error, Object detail) {
    error.addElement("detail").setText(detailText(detail));
  }

  public static ObjectNode createJsonError(String message, Throwable t, Object detail) {
    ObjectNode root = JsonNodeFactory.instance.objectNode();
    ObjectNode error = root.putObject("error");
    error.put("message", message);
    if (t != null) {
      error.put("exception", t.getClass().getName());
      error.put("exceptionMessage", t.getMessage());
    }
    error.put("detail", detailText(detail));
    return root;
  }

  private static String detailText(Object detail) {
    if (detail instanceof Throwable) {
      StringWriter sw = new StringWriter();
      ((Throwable) detail).printStackTrace(new PrintWriter(sw));
      return sw.toString();
    }
    return detail == null ? "" : detail.toString();
  }
}
