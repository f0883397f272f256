/*
 * Builds and parses the header text for MIME multipart SOAP messages with attachments. Parameter
 * values such as charset, boundary, filename and name are read out of raw header strings.
 * Multipart/related and multipart/mixed Content-Type values are filled in from templates. The
 * helper also makes boundary strings and per-attachment Content-ID and Content-Disposition values,
 * and writes CRLF-terminated lines to an output stream. All state is the static boundary counter.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.ws.soap.SoapVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

public final class MultipartHelper {
    /**
     * Counter shared by every createUniqueBoundary call, so successive boundaries differ in their
     * part number.
     */
    private static int part = 0;

    private static final String MAIN_CONTENT_TYPE_SOAP_11 =
        "multipart/related; type=\"text/xml\"; start=\"${startId}\"; boundary=\"${boundary}\"";
    private static final String MAIN_CONTENT_TYPE_SOAP_12 =
        "multipart/related; type=\"application/soap+xml\"; start=\"${startId}\"; boundary=\"${boundary}\"";
    private static final String ATTACHMENT_CONTENT_TYPE =
        "multipart/mixed; boundary=\"${boundary}\"; name=\"${name}\"";

    /**
     * CRLF line terminator as bytes; it stays an empty array only if UTF-8 encoding were rejected.
     */
    private static final byte[] NEW_LINE;
    static {
        byte[] bytes = new byte[0];
        try {
            bytes = "\r\n".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Nothing to do.
        }

        NEW_LINE = bytes;
    }

    private MultipartHelper() {
    }

    public static String getCharset(String value) {
        return getHeaderParameterValue(value, "charset");
    }

    public static String getBoundary(String value) {
        return getHeaderParameterValue(value, "boundary");
    }

    /**
     * Precedence is the first Content-Disposition value that has a filename, then the Content-Type
     * name parameter, then the cid itself; a null list counts as empty.
     */
    public static String getFilename(List contentDispositions, String contentType, String cid) {
        if (contentDispositions == null) {
            contentDispositions = Collections.EMPTY_LIST;
        }

        for (Iterator iterator = contentDispositions.iterator(); iterator.hasNext();) {
            String value = (String) iterator.next();
            String filename = getHeaderParameterValue(value, "filename");
            if (filename != null) {
                return filename;
            }
        }

        String name = getHeaderParameterValue(contentType, "name");
        if (name != null) {
            return name;
        }

        return cid;
    }

    /**
     * Finds the first occurrence of the text "paramName=" anywhere in the header and takes
     * everything up to the next ';' or the end, trimmed. For example, boundary in
     * `multipart/related; boundary="abc"; type=x` gives `"abc"`, then abc once the quotes are
     * stripped.
     */
    private static String getHeaderParameterValue(String header, String paramName) {
        if (header == null) {
            return null;
        }
        String result = null;
        String paramNameValue = paramName + "=";
        int paramIndex = header.indexOf(paramNameValue);
        if (paramIndex == -1) {
            return null;
        }
        paramIndex += paramNameValue.length();
        if (header.indexOf(';', paramIndex) == -1) {
            result = header.substring(paramIndex).trim();
        } else {
            result = header.substring(paramIndex, header.indexOf(';', paramIndex)).trim();
        }
        // A leading quote removes both the first and the last character of the value.
        if (result.startsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }

    public static String createUniqueBoundary() {
        StringBuffer s = new StringBuffer();
        // Builds, for example, "----=_Part_3_<hash>.<millis>". The hash is the identity hash of
        // the new StringBuffer, because StringBuffer does not override hashCode.
        s.append("----=_Part_").append(part++).append('_').append(s.hashCode()).append('.').append(System.currentTimeMillis());
        return s.toString();
    }

    public static String getMainContentType(String boundary, String startId, SoapVersion soapVersion) {
        Map vars = new HashMap();
        vars.put("boundary", boundary);
        vars.put("startId", startId);
        StrSubstitutor subst = new StrSubstitutor(vars);
        
        // Only SOAP_11 selects the text/xml template; any other value, null included, gets
        // application/soap+xml.
        if (soapVersion == SoapVersion.SOAP_11) {
            return subst.replace(MAIN_CONTENT_TYPE_SOAP_11);
        }
        
        return subst.replace(MAIN_CONTENT_TYPE_SOAP_12);
    }

    public static String getAttachmentContentType(String boundary, String name) {
        Map vars = new HashMap();
        vars.put("boundary", boundary);
        vars.put("name", name);
        StrSubstitutor subst = new StrSubstitutor(vars);
        return subst.replace(ATTACHMENT_CONTENT_TYPE);
    }

    public static String getContentId(RTXBLOBData value) {
        // Equal attachment names give equal Content-IDs, because the id is only the name's
        // hashCode in angle brackets.
        return "<" + value.getName().hashCode() + ">";
    }

    public static String getContentDisposition(RTXBLOBData value) {
        // The attachment name is used for both the name and the filename parameter.
        return "attachment; name=\"" + value.getName() + "\"; filename=\"" + value.getName() + "\"";
    }

    public static void writeln(OutputStream out) throws IOException {
        out.write(NEW_LINE);
    }
    
    /**
     * The value is encoded as UTF-8 before the CRLF is written.
     */
    public static void writeln(String value, OutputStream out) throws IOException {
        out.write(value.getBytes("UTF-8"));
        out.write(NEW_LINE);
    }
}
