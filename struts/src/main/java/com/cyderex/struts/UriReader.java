package com.cyderex.struts;

import com.cyderex.rtx.security.RTXSigner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Implementation of {@link RequestReader} which does read a request from a URI.
 * </p>
 * <p>
 * This {@link RequestReader} does support only reading from the query string.
 * </p>
 *
 */
public class UriReader extends RequestReader {

    /**
     * Pattern used to check for URIs with scheme and host
     * <ul>
     * <li>
     * group(1) is the URI relative to the host (for scheme:// uris, is the uri starting from the host, for alreay normalized /
     * relative uris group(1) is the complete uri).
     * </ul>
     */
    private static final Pattern HOST_URI_PATTERN = Pattern.compile("^(?:[^:]+://[^/]+)?(/?.*)$");

    /** The path. */
    private final String path;

    /** The query string. */
    private final String queryString;

    /** The URL codec used to decode parameters. */
    private final URLCodec urlCodec;

    /** The query string parsed as parameters. */
    private Map queryStringParams;

    /**
     * Constructor.
     *
     * @param uri the uri to be parsed.
     * @param contextPath The webapp context path. If not null, it is removed from the start of the URI.
     * @param signer The {@link RTXSigner} to use for key signing / verification.
     * @param signedParameters Set of signed parameters.
     * @param urlCodec The URL codec used to decode parameters.
     */
    public UriReader(final String uri, final String contextPath, final RTXSigner signer,
                     final Set signedParameters, final URLCodec urlCodec) {
        super(signer, signedParameters, urlCodec);
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        if (urlCodec == null) {
            throw new NullPointerException("urlCodec");
        }

        Matcher m = HOST_URI_PATTERN.matcher(uri);
        String subURI = m.matches() ? m.group(1) : "";

        if (contextPath != null) {
            subURI = StringUtils.removeStart(subURI, contextPath);
        }

        // The path always starts with "/". This also holds when the URI was empty or equal to the
        // context path.
        String contextRelativeURI = !subURI.startsWith("/") ? "/" + subURI : subURI;

        // remove url fragment
        String[] fragmentParts = StringUtils.split(contextRelativeURI, "#", 2);

        // split url between url path and query
        String[] uriParts = StringUtils.split(fragmentParts[0], "?", 2);

        this.path = uriParts[0];
        // The query string is null when the URI has no "?".
        this.queryString = uriParts.length > 1 ? uriParts[1] : null;
        this.urlCodec = urlCodec;

    }

    /**
     * Init query string parameters parsing the query string and populating the query string parameters map.
     */
    private void initQueryStringParameters() {
        // The query string is parsed once, on first use. The result is read-only.
        if (queryStringParams == null) {
            Map queryStringParams = new HashMap();

            if (queryString != null) {
                Set temp = new HashSet();
                String[] queryStringTokens = StringUtils.split(queryString, "&");
                for (int i = 0; i < queryStringTokens.length; i++) {
                    // An identical "name=value" token is handled only once. For a name repeated
                    // with different values, the last one wins.
                    if (!temp.contains(queryStringTokens[i])) {
                        try {
                            // The value is kept only when the token splits into exactly two
                            // non-empty parts. "a", "a=" and "a=b=c" all give "".
                            String[] token = StringUtils.split(queryStringTokens[i], "=");
                            String name = urlCodec.decode(token[0]);
                            Object value = token.length == 2 ? Requests.deserializeValue(urlCodec.decode(token[1])) : "";
                            queryStringParams.put(name, value);
                            temp.add(queryStringTokens[i]);
                        } catch (DecoderException e) {
                            // Decoding failures surface as unchecked exceptions from the
                            // accessors.
                            throw new RuntimeException("Error decoding parameters", e);
                        }
                    }
                }
            }
            this.queryStringParams = Collections.unmodifiableMap(queryStringParams);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected String getRequestPath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    protected Collection getParameterNames() {
        initQueryStringParameters();
        return queryStringParams.keySet();
    }

    /**
     * {@inheritDoc}
     */
    protected Collection getParameterAndAttributeNames() {
        // Only query-string parameters exist here, so no attribute names are added.
        return getParameterNames();
    }

    /**
     * {@inheritDoc}
     */
    protected Object getParameterValue(final String name) {
        initQueryStringParameters();
        return queryStringParams.get(name);
    }

}
