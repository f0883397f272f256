/*
 * Abstract request reader that splits a request signature from the path or parameters and checks
 * it before parameters are handed out. Subclasses supply the raw path, the parameter names and the
 * values. separateSignature works lazily and caches the unsigned path and the signature. With an
 * RTXUriSigner that has a path position, the signature is a path segment; otherwise it is the CRC
 * parameter, and "_" means no signature. doCheckSignature rebuilds the expected signature from the
 * chosen parameters, and optionally the decoded path, with RequestSignatureBuilder, then compares
 * the two. extractParameters always runs that check first.
 */
package com.cyderex.struts;

import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.security.RTXUriSigner;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class RequestReader {
    private static final String SIGNATURE_PARAM_NAME = "CRC";
    private static final String NULL_SIGNATURE_VALUE = "_";

    private final RTXSigner signer;
    /**
     * Names of the parameters covered by the signature; null means every parameter name reported
     * by the subclass.
     */
    private final Set signedParameters;
    private final URLCodec urlCodec;
    /**
     * Null until separateSignature runs, and that null is what triggers the split.
     */
    private String unsignedPath = null;
    private String signature = null;
    /**
     * Set only after a successful check or when there is no signer, so a failed check runs again
     * on the next call.
     */
    private boolean signatureChecked = false;

    public RequestReader(RTXSigner signer, Set signedParameters, URLCodec urlCodec) {
        super();
        this.signer = signer;
        // Copied into a new set, so later changes to the caller's set do not change which
        // parameters are signed.
        this.signedParameters = signedParameters != null ? new HashSet(signedParameters) : null;
        this.urlCodec = urlCodec;
    }

    public final String getPath() {
        separateSignature();
        return unsignedPath;
    }

    public final void checkSignature() throws WRSecurityException {
        doCheckSignature();
    }

    private void doCheckSignature() throws WRSecurityException {
        // just return
        if (signatureChecked) {
            return;
        }

        // no signature to check
        if (signer == null) {
            signatureChecked = true;
            return;
        }

        // build signature
        RequestSignatureBuilder signatureBuilder = new RequestSignatureBuilder(signer);
        List paramNames = new ArrayList();
        if (signedParameters != null) {
            paramNames.addAll(signedParameters);
        } else {
            paramNames.addAll(getParameterNames());
        }

        // The signature parameter is never part of what it signs.
        paramNames.remove(SIGNATURE_PARAM_NAME);

        // When the signer signs with the path, the URL-decoded unsigned path is added as the first
        // token, before the parameters.
        if (signer instanceof RTXUriSigner && ((RTXUriSigner) signer).signWithPath()) {
            // include the decoded path in the signature
            try {
                signatureBuilder.addToken(urlCodec.decode(getPath()));
            } catch (DecoderException e) {
                throw new RuntimeException("Error decoding path", e);
            }
        }

        // Parameters with no value are left out, so absent and null parameters produce the same
        // signature.
        for (Iterator iter = paramNames.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            Object value = getParameterValue(name);
            if(value!=null){
                signatureBuilder.addToken(name, value);
            }

        }

        // Both sides fall back to the neutral string, so a null computed signature matches a
        // request that carries no signature or "_".
        String expectedSignature =
            StringUtils.defaultString(
                Signatures.toString(signatureBuilder.getSignature()),
                Signatures.neutralString());
        String actualSignature =
            StringUtils.defaultString(getSignature(), Signatures.neutralString());

        if (!StringUtils.equals(expectedSignature, actualSignature)) {
            throw new WRSecurityException("Invalid Request, the signature parameter (CRC) is wrong.");
        }

        if (RequestSignatureBuilder.isDebugEnabled()) {
            RequestSignatureBuilder.debug("Signature Verified");
        }
        signatureChecked = true;
    }

    public Map extractParameters() throws WRSecurityException {
        Collection paramNames = getParameterAndAttributeNames();
        // The map is presized to the number of names, because each name adds at most one entry.
        Map params = new HashMap(paramNames.size());
        params.putAll(extractParameters(paramNames));
        return params;
    }

    public Map extractParameters(Collection paramNames) throws WRSecurityException {
        // Throws before any value is read if the signature does not match.
        checkSignature();

        // build parameter map
        Map params = new HashMap();
        for (Iterator iterator = paramNames.iterator(); iterator.hasNext();) {
            String paramName = (String) iterator.next();
            Object paramValue = getParameterValue(paramName);
            // Only non-null values are copied, so the map can hold fewer entries than the names
            // given.
            if (paramValue != null) {
                params.put(paramName, paramValue);
            }
        }
        return params;
    }

    private String getSignature() {
        separateSignature();
        return signature;
    }

    private void separateSignature() {
        // check state
        if (unsignedPath != null) {
            return;
        }

        // compute the path to check
        String path = getRequestPath();

        // get signature path position
        if (signer != null) {
            // Only an RTXUriSigner can place the signature in the path; every other signer, or a
            // negative position, uses the CRC parameter.
            int signaturePos = signer instanceof RTXUriSigner ? ((RTXUriSigner) signer).getSignaturePathPosition() : -1;
            if (signaturePos >= 0) { 
                // get signature
                List tokens = new ArrayList();
                // StringUtils.split drops empty segments. For "/app/abc123/page" at position 1,
                // the tokens are [app, abc123, page], the signature is abc123, and the unsigned
                // path is "/app/page".
                CollectionUtils.addAll(tokens, StringUtils.split(path, '/'));
                // A path too short to hold it has no signature, which the check refuses.
                signature = tokens.size() > signaturePos ? (String) tokens.remove(signaturePos) : null;
                // unsigned path
                unsignedPath = (path.charAt(0) == '/' ? "/" : "") + StringUtils.join(tokens, '/');
            } else {
                // get signature
                signature = (String) getParameterValue(SIGNATURE_PARAM_NAME);
                // unsigned path
                unsignedPath = path;
            }
        } else {
            signature = null;
            unsignedPath = path;
        }

        // read special null value
        if (NULL_SIGNATURE_VALUE.equals(signature)) { 
            signature = null;
        }
    }

    // ***************************************************************************
    // ABSTRACT METHODS
    // ***************************************************************************

    protected abstract String getRequestPath();

    /**
     * Used for the signature only when no explicit set of signed parameters was given.
     */
    protected abstract Collection getParameterNames();
    /**
     * The set of names that extractParameters() with no arguments copies into its result map.
     */
    protected abstract Collection getParameterAndAttributeNames();

    /**
     * Returns null for a parameter that is absent, which callers skip.
     */
    protected abstract Object getParameterValue(String name);
}
