package com.cyderex.struts;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * URL encoder that returns values made only of characters the codec leaves unchanged as they
 * are, and hands every other value to the codec. A null codec encodes in UTF-8.
 */
public class FastURLEncoder {

    private final URLCodec codec;

    public FastURLEncoder(URLCodec codec) {
        this.codec = codec != null ? codec : new URLCodec();
    }

    public String encode(String value) throws EncoderException {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!isSafe(value.charAt(i))) {
                return codec.encode(value);
            }
        }
        return value;
    }

    private static boolean isSafe(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
            || c == '-' || c == '_' || c == '.' || c == '*';
    }
}
