package com.cyderex.struts;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.security.RTXSigner;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the signature of a request from its tokens (the path, and each signed parameter with
 * its value). Each token is signed alone and the signatures are combined with
 * {@link Signatures#xor(byte[], byte[])}, so the result does not depend on the order of the
 * tokens; values are taken in their serialized form, so a value built as an object and the same
 * value read back from the request sign alike.
 */
public class RequestSignatureBuilder {

    private static final Log LOG = LogFactory.getLog(RequestSignatureBuilder.class);

    private final RTXSigner signer;
    private byte[] signature;

    public RequestSignatureBuilder(RTXSigner signer) {
        this.signer = signer;
    }

    public void addToken(String token) {
        byte[] tokenSignature;
        try {
            tokenSignature = signer.sign(StringUtils.defaultString(token).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
        signature = signature == null ? tokenSignature : Signatures.xor(signature, tokenSignature);
        if (isDebugEnabled()) {
            debug("Signed token: " + token);
        }
    }

    public void addToken(String name, Object value) {
        addToken(name + '=' + StringUtils.defaultString(Requests.serializeValue(value)));
    }

    /** The combined signature, or null when no token was added. */
    public byte[] getSignature() {
        return signature;
    }

    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }

    public static void debug(String message) {
        LOG.debug(message);
    }
}
