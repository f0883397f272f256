/*
 * Signature helpers: conversion between bytes and lowercase hex text (null or empty bytes give
 * null), a shared one-byte neutral value, and an XOR that combines signatures of different
 * lengths.
 */
package com.cyderex.struts;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

public final class Signatures {

    private static final byte[] NEUTRAL_BYTES = new byte[1];

    /**
     * Declared after NEUTRAL_BYTES because static initializers run in order and it is derived from
     * that array.
     */
    private static final String NEUTRAL_STRING = toString(NEUTRAL_BYTES);

    private Signatures() {
    }

    public static byte[] neutralBytes() {
        // Returns a copy so callers cannot alter the shared array.
        return NEUTRAL_BYTES.clone();
    }

    public static String neutralString() {
        return NEUTRAL_STRING;
    }

    public static byte[] toBytes(String signatureString) throws DecoderException {
        if (signatureString == null) {
            return null;
        }
        return Hex.decodeHex(signatureString.toCharArray());
    }

    public static String toString(byte[] signatureBytes) {
        if (signatureBytes == null || signatureBytes.length == 0) {
            return null;
        }
        return new String(Hex.encodeHex(signatureBytes));
    }

    /**
     * Inputs are aligned at their last bytes, the longer one's extra leading bytes are copied
     * unchanged and null counts as empty. E.g. {0x0F, 0xF0, 0x11} with {0x01} gives {0x0F, 0xF0,
     * 0x10}.
     */
    public static byte[] xor(byte[] sign1, byte[] sign2) {
        sign1 = sign1 != null ? sign1 : ArrayUtils.EMPTY_BYTE_ARRAY;
        sign2 = sign2 != null ? sign2 : ArrayUtils.EMPTY_BYTE_ARRAY;
        final byte[] shorter;
        final byte[] longer;
        if (sign1.length > sign2.length) {
            shorter = sign2;
            longer = sign1;
        } else {
            shorter = sign1;
            longer = sign2;
        }
        final byte[] result = new byte[longer.length];
        for (int i = longer.length - 1, j = shorter.length - 1; i >= 0; i--, j--) {
            if (j >= 0) {
                result[i] = (byte) (longer[i] ^ shorter[j]);
            } else {
                result[i] = longer[i];
            }
        }
        return result;
    }
}
