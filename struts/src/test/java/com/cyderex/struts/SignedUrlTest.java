/*
 * Tests that URLs built and signed by DefaultUriBuilder are accepted by UriReader. build signs the
 * parameters a, b and n with an HMAC signer; read checks them with the same signer against the
 * same names given in another order. One test round-trips non-string values and an unsigned
 * parameter; the other expects a changed value or a removed signature to be refused with the same
 * message.
 */
package com.cyderex.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.HmacSigner;
import com.cyderex.rtx.security.RTXUriSigner;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.net.URLCodec;
import org.junit.Test;

/** URLs built and signed by DefaultUriBuilder are read back by UriReader. */
public class SignedUrlTest {

    /**
     * One signer instance is shared by build and read, so both sides use the same key.
     */
    private final RTXUriSigner signer = new DefaultUriSigner(new HmacSigner("key".getBytes(), null), false);

    private String build(Map parameters) throws Exception {
        UriBuilder builder = new DefaultUriBuilder(new FastURLEncoder(new URLCodec("UTF-8")));
        builder.setSigner(signer);
        builder.setSignedParameters(new HashSet(Arrays.asList(new String[] { "a", "b", "n" })));
        builder.setPath("p.do");
        builder.addParameters(parameters);
        return builder.build();
    }

    private Map read(String uri) throws Exception {
        // The signed names are listed in another order than in build, showing that their order
        // does not affect verification.
        return new UriReader(uri, null, signer, new HashSet(Arrays.asList(new String[] { "b", "n", "a" })),
            new URLCodec("UTF-8")).extractParameters();
    }

    @Test
    public void objectValuesInMapOrderVerifyAsStringsInRequestOrder() throws Exception {
        Map parameters = new LinkedHashMap();
        parameters.put("a", "x y\u00e9");
        // An Integer is signed and read back as its string "7", and the array under b comes back
        // as String[] with the order kept.
        parameters.put("n", new Integer(7));
        parameters.put("b", new String[] { "1", "2" });
        // Not in the signed set, so it is added without being covered by the signature.
        parameters.put("free", "not signed");
        Map read = read(build(parameters));
        assertEquals("x y\u00e9", read.get("a"));
        assertEquals("7", read.get("n"));
        assertEquals(Arrays.asList(new String[] { "1", "2" }), Arrays.asList((String[]) read.get("b")));
    }

    @Test
    public void aChangedSignedValueOrAMissingSignatureIsRefused() throws Exception {
        Map parameters = new LinkedHashMap();
        parameters.put("a", "1");
        parameters.put("n", "2");
        String uri = build(parameters);
        // One copy changes a signed value from 1 to 3; the other removes the CRC parameter
        // together with any '&' before it.
        for (String tampered : new String[] { uri.replace("a=1", "a=3"), uri.replaceAll("&?CRC=[0-9a-f]+", "") }) {
            try {
                read(tampered);
                // Reaching here means a tampered URL was accepted.
                fail(tampered);
            } catch (WRSecurityException e) {
                assertEquals("Invalid Request, the signature parameter (CRC) is wrong.", e.getMessage());
            }
        }
    }
}
