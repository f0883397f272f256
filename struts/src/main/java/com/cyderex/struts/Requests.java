/*
 * Static helpers for servlet requests in three groups: building absolute or relative URIs,
 * anti-forgery checks, and static-resource fingerprints. For URIs, newUriBuilder resolves
 * protocol, host, port and context path through getProtocol, getHost, getPort and getContextPath,
 * in that order. Each of these prefers servlet-context attributes and configuration read from the
 * RTXManager stored under "com.cyderex.struts.RTX", and falls back to the request. Anti-forgery
 * checks keep a per-session token and compare Origin, Referer and Host headers. Fingerprints are
 * MD5 digests of web resources, cached in one servlet-context map shared by all requests and
 * guarded by a lock.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.SecurityConfig;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.security.SeedSignerDecorator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class Requests {

    /**
     * Session attribute holding the synchronizer token; getExpectedSynchronizerToken creates it,
     * resetSynchronizerToken removes it and hasValidSynchronizerToken compares against it.
     */
    protected static final String CSRF_TOKEN_KEY = "com.cyderex.CSRF_TOKEN";

    /**
     * Request attributes read by newSecureRedirectUriBuilder in preference to the servlet path and
     * query string of the current request.
     */
    protected static final String ORIGINAL_REQUEST_PATH_KEY = "com.cyderex.ORIGINAL_SERVLET_PATH";

    protected static final String ORIGINAL_QUERY_STRING_KEY = "com.cyderex.ORIGINAL_QUERY_STRING";

    private static final int DEFAULT_PORT_HTTP = 80;

    private static final int DEFAULT_PORT_HTTPS = 443;

    private static final String HTTP = "http";

    private static final String HTTPS = "https";

    private Requests() {
    }

    /**
     * Either the container's secure flag or an "https" scheme (case-insensitive) counts as secure;
     * a null request is not secure.
     */
    public static boolean isSecure(ServletRequest request) {
        if (request != null) {
            if (request.isSecure()) {
                return true;
            } else {
                if ("https".equalsIgnoreCase(request.getScheme())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the exact pairs http/80 and https/443 may omit the port; e.g. ("https", 80) or ("HTTP",
     * 80) still require it, because the comparison is case-sensitive.
     */
    public static boolean isPortRequired(String protocol, int port) {
        if (port == DEFAULT_PORT_HTTP && HTTP.equals(protocol)) {
            return false;
        } else if (port == DEFAULT_PORT_HTTPS && HTTPS.equals(protocol)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A requested secure protocol always wins. Otherwise the request's scheme is followed only
     * when "inferProtocolFromRequest" is enabled, and plain http is the default.
     */
    public static String getProtocol(boolean secure,
            ServletContext servletContext, ServletRequest request) {
        if (secure) {
            return HTTPS;
        }
        RTXManager rtx = (RTXManager) servletContext
                .getAttribute("com.cyderex.struts.RTX");
        if (inferProtocolFromRequest(rtx) && isSecure(request)) {
            return HTTPS;
        }
        return HTTP;
    }

    /**
     * The SERVER_NAME context attribute overrides the request. Otherwise the Host header loses its
     * text after the last colon, e.g. "example.com:8080" gives "example.com". An absent or blank
     * header ends in getServerName().
     */
    public static String getHost(ServletContext servletContext,
            ServletRequest request) throws RTXException {
        String hostName = (String) servletContext
                .getAttribute("com.cyderex.struts.SERVER_NAME");
        if (StringUtils.isBlank(hostName)) {
            if (request instanceof HttpServletRequest) {
                String headerHost = ((HttpServletRequest) request)
                        .getHeader("Host");
                hostName = StringUtils
                        .defaultString(
                                StringUtils.substringBeforeLast(headerHost, ":"))
                        .trim();
            } else if (request == null) {
                // Reached only when no configured name exists and there is no request to fall back
                // on.
                throw new RTXException(
                        "Missing application context attribute com.cyderex.struts.SERVER_NAME");
            }
            if (StringUtils.isBlank(hostName)) {
                return request.getServerName();
            }
        }
        return hostName;
    }

    /**
     * With "inferPortFromRequest" enabled, the request's port is returned even when secure is
     * asked for. Otherwise secure may be upgraded from the request when protocol inference is on.
     * The port then comes from the HTTPS_PORT or HTTP_PORT context attribute, or defaults to
     * 443/80.
     */
    public static int getPort(boolean secure, ServletContext servletContext,
            ServletRequest request) {
        RTXManager rtx = (RTXManager) servletContext
                .getAttribute("com.cyderex.struts.RTX");
        if (inferPortFromRequest(rtx)) {
            return request.getServerPort();
        }
        if (!secure && inferProtocolFromRequest(rtx)) {
            secure = isSecure(request);
        }
        if (secure) {
            Integer port = (Integer) servletContext
                    .getAttribute("com.cyderex.struts.HTTPS_PORT");
            return port != null ? port.intValue() : DEFAULT_PORT_HTTPS;
        } else {
            Integer port = (Integer) servletContext
                    .getAttribute("com.cyderex.struts.HTTP_PORT");
            return port != null ? port.intValue() : DEFAULT_PORT_HTTP;
        }
    }

    /**
     * A trailing slash is removed, so a configured "/app/" becomes "/app" and "/" becomes "",
     * letting callers append paths starting with "/".
     */
    public static String getContextPath(ServletContext servletContext,
            ServletRequest request) throws RTXException {
        String contextPath = (String) servletContext
                .getAttribute("com.cyderex.struts.CONTEXT_PATH");
        if (StringUtils.isBlank(contextPath)) {
            if (request instanceof HttpServletRequest) {
                contextPath = ((HttpServletRequest) request).getContextPath();
            }
            if (request == null) {
                throw new RTXException(
                        "Missing application context attribute com.cyderex.struts.CONTEXT_PATH");
            }
        }
        return StringUtils.removeEnd(contextPath, "/");
    }

    /**
     * Keys must be Strings, or the cast fails. A null value removes any existing attribute instead
     * of storing null, and null keys are skipped. Any failure is rethrown as RTXException naming
     * the pair.
     */
    public static void setAttributes(ServletRequest request, Map attributes)
            throws RTXException {
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getKey() != null) {
                try {
                    if (entry.getValue() != null) {
                        request.setAttribute((String) entry.getKey(),
                                entry.getValue());
                    } else {
                        if (request.getAttribute((String) entry.getKey()) != null) {
                            request.removeAttribute((String) entry.getKey());
                        }
                    }
                } catch (Exception e) {
                    throw new RTXException("Unable to set request attribute " + entry.getKey() + "="
                            + entry.getValue(), e);
                }
            }
        }
    }

    /**
     * Multiple values are joined with '_' after escaping, e.g. ["a_b", "c*"] becomes "a*_b_c**". A
     * one-element array or collection gives no separator and therefore reads back as a plain
     * String. An empty array returns null, an empty collection returns "", and null returns null.
     */
    public static String serializeValue(Object value) {
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            if (values.length > 0) {
                String[] serializedValues = new String[values.length];
                for (int j = 0; j < serializedValues.length; j++) {
                    String jValue = ObjectUtils.toString(values[j]);
                    serializedValues[j] = escapeValue(jValue);
                }
                return StringUtils.join(serializedValues, '_');
            }
        } else if (value instanceof Collection) {
            Collection collection = (Collection) value;
            String[] serializedValues = new String[collection.size()];
            int pos = 0;
            for (Iterator iter = collection.iterator(); iter.hasNext();) {
                String iValue = ObjectUtils.toString(iter.next());
                serializedValues[pos] = escapeValue(iValue);
                pos++;
            }
            return StringUtils.join(serializedValues, '_');
        } else if (value != null) {
            return escapeValue(value.toString());
        }
        return null;
    }

    /* Prefixes '*' and '_' with '*', so that '_' can separate multiple values */
    private static String escapeValue(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        int length = s.length();
        StringBuffer buffer = new StringBuffer();
        buffer.ensureCapacity(length * 2);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '*' || c == '_') {
                buffer.append('*');
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Inverse of serializeValue: one part gives a String, several give a String[].
     */
    public static Object deserializeValue(String serializedValue) {
        if (serializedValue == null) {
            return serializedValue;
        }
        String[] unescapedValues = unescapeValue(serializedValue);
        if (unescapedValues.length == 1) {
            return unescapedValues[0];
        }
        return unescapedValues;
    }

    /**
     * Traces "a*_b_c**": '*' escapes the next character, so "a*_b" yields "a_b", the unescaped '_'
     * ends it, and "c**" yields "c*", giving ["a_b", "c*"].
     */
    private static String[] unescapeValue(String value) {
        if (value == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        boolean escaping = false;
        int length = value.length();
        StringBuffer buffer = new StringBuffer();
        List values = new ArrayList();
        for (int j = 0; j < length; j++) {
            char c = value.charAt(j);
            if (escaping) {
                escaping = false;
                buffer.append(c);
            } else if (c == '*') {
                escaping = true;
            } else if (c == '_') {
                values.add(buffer.toString());
                buffer.setLength(0);
                // A separator in the last position means an empty value follows it, e.g. "a_"
                // gives ["a", ""]. The check after the loop would not add it, since the buffer is
                // empty and values is not.
                if (j == length - 1) {
                    values.add("");
                }
            } else {
                buffer.append(c);
            }
        }
        // A value without separators, even an empty one, is a single value.
        if (buffer.length() > 0 || values.isEmpty()) {
            values.add(buffer.toString());
            buffer.setLength(0);
        }
        return (String[]) values.toArray(new String[values.size()]);
    }

    /**
     * Parameters with several values are kept as the raw String[] from the request, without
     * unescaping each element.
     */
    public static Map deserializeRequestParameters(HttpServletRequest request) {
        Map deserializedParameters = new HashMap();
        for (Enumeration parameterNames = request.getParameterNames(); parameterNames
                .hasMoreElements();) {
            String parameterName = (String) parameterNames.nextElement();
            String[] values = request.getParameterValues(parameterName);
            // A single value is read back as it was serialized, as the request reader reads it.
            deserializedParameters.put(parameterName, values.length == 1 ? deserializeValue(values[0]) : values);
        }
        return deserializedParameters;
    }

    /**
     * Creates the session if needed, and on first use stores a fresh token, so repeated calls in
     * one session return the same value until it is reset.
     */
    public static String getExpectedSynchronizerToken(
            HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(CSRF_TOKEN_KEY);
        if (token == null) {
            session.setAttribute(CSRF_TOKEN_KEY,
                    (token = generateSynchronizerToken()));
        }
        return token;
    }

    /**
     * 32 random bytes encode to a 43-character URL-safe Base64 string with no padding, usable
     * directly as a query parameter.
     */
    private static String generateSynchronizerToken() {
        byte[] random = new byte[32];
        SecureRandom sr;
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                    "Unable to find implementation for synchronizer tokens", e);
        }
        sr.nextBytes(random);
        return Base64.encodeBase64URLSafeString(random);
    }

    public static void resetSynchronizerToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(CSRF_TOKEN_KEY);
        }
    }

    /**
     * A request with no session, or with a session created by this request, passes because no
     * token can have been issued yet. An established session without a stored token fails.
     * Otherwise the "CSRFToken" parameter must equal the stored token exactly.
     */
    public static boolean hasValidSynchronizerToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null && !session.isNew()) {
            String expectedToken = (String) session.getAttribute(CSRF_TOKEN_KEY);
            if (expectedToken == null) {
                return false;
            }
            String actualToken = request.getParameter("CSRFToken");
            return expectedToken.equals(actualToken);
        }
        return true;
    }

    /**
     * Captures host and optional port after the scheme; the scheme itself is ignored in the
     * comparison.
     */
    private static final Pattern ORIGIN_HEADER_PATTERN = Pattern
            .compile("^.+?://(.+?)(?::(\\d+))?$");

    /**
     * The scheme-and-host part is optional, so a path-only Referer such as "/page" matches with
     * group 1 null.
     */
    private static final Pattern REFERER_HEADER_PATTERN = Pattern
            .compile("^(?:.+?://(.+?)(?::(\\d+))?)?/.*$");

    private static final Pattern HOST_HEADER_PATTERN = Pattern
            .compile("^(.+?)(?::(\\d+))?$");

    public static boolean isSameOrigin(HttpServletRequest request) {
        String sourceOrigin = null;

        String originHeader = request.getHeader("Origin");
        if (originHeader != null) {
            if (originHeader.length() <= 0) {
                return false;
            }
            Matcher m = ORIGIN_HEADER_PATTERN.matcher(originHeader);
            if (!m.matches()) {
                return false;
            }
            sourceOrigin = m.group(1) + StringUtils.defaultIfEmpty(m.group(2), "80");
        }

        String refererHeader = request.getHeader("Referer");
        String originByReferer = null;
        if (refererHeader != null) {
            Matcher m = REFERER_HEADER_PATTERN.matcher(refererHeader);
            if (!m.matches()) {
                return false;
            }
            if (m.group(1) != null) {
                originByReferer = m.group(1) + StringUtils.defaultIfEmpty(m.group(2), "80");
            }
        }

        if (sourceOrigin != null) {
            // When both headers name an origin they must agree; a path-only Referer does not
            // contradict Origin.
            if (originByReferer != null) {
                if (!sourceOrigin.equals(originByReferer)) {
                    return false;
                }
            }
        } else {
            if (originByReferer != null) {
                sourceOrigin = originByReferer;
            } else {
                return false;
            }
        }

        // X-Forwarded-Host takes priority over Host, so the target is the host the client
        // addressed before any forwarding proxy.
        String hostHeader = request.getHeader("X-Forwarded-Host");
        if (hostHeader == null) {
            hostHeader = request.getHeader("Host");
        }
        if (hostHeader == null) {
            return false;
        }
        Matcher m = HOST_HEADER_PATTERN.matcher(hostHeader);
        if (m.matches()) {
            String targetOrigin = m.group(1) + StringUtils.defaultIfEmpty(m.group(2), "80");
            return sourceOrigin.equals(targetOrigin);
        }
        return false;
    }

    private static final String PATH_FINGERPRINTS_KEY = "com.cyderex.struts.Requests.PATH_FINGERPRINTS_KEY";

    /**
     * Returns null when security is disabled. With session-bound digests, the signer's seed (null
     * treated as "") gets the session id appended, e.g. seed "k" and id "S1" give "kS1".
     * getSession() here creates a session if none exists.
     */
    public static RTXSigner getSigner(HttpServletRequest request,
            SecurityConfig securityConfig) {
        if (!securityConfig.isEnabled()) {
            return null;
        }

        RTXSigner signer = securityConfig.getDigestSigner();

        if (securityConfig.isDigestWithSession()) {
            if (request == null) {
                throw new IllegalArgumentException(
                        "The given security configuration requires a valid request");
            }
            return new SeedSignerDecorator(StringUtils.defaultString(signer.getSeed())
                    + request.getSession().getId(), signer);
        }

        return signer;
    }

    /**
     * Same derivation as the request-based overload, for callers that already hold a session id.
     */
    public static RTXSigner getSigner(String sessionId,
            SecurityConfig securityConfig) {
        if (!securityConfig.isEnabled()) {
            return null;
        }

        RTXSigner signer = securityConfig.getDigestSigner();

        if (securityConfig.isDigestWithSession()) {
            if (sessionId == null) {
                throw new IllegalArgumentException(
                        "The given security configuration requires a valid session id");
            }
            return new SeedSignerDecorator(StringUtils.defaultString(signer.getSeed()) + sessionId, signer);
        }

        return signer;
    }

    public static UriBuilder newUriBuilder(ServletContext servletContext)
            throws RTXException {
        FastURLEncoder urlEncoder = new FastURLEncoder(
                (URLCodec) servletContext
                        .getAttribute("com.cyderex.struts.URL_CODEC"));
        return new DefaultUriBuilder(urlEncoder);
    }

    public static UriBuilder newUriBuilder(HttpServletRequest request)
            throws RTXException {
        return newUriBuilder(request, isSecure(request));
    }

    /**
     * Example: an http request asking for secure links, with absolute and host-absolute URLs off
     * and protocol inference off, gives changingProtocol true. That forces absolute URIs so the
     * https scheme appears in the link.
     */
    public static UriBuilder newUriBuilder(HttpServletRequest request,
            boolean secure) throws RTXException {
        ServletContext sc = request.getSession().getServletContext();

        RTXManager rtx = (RTXManager) sc.getAttribute("com.cyderex.struts.RTX");

        boolean absolute = useAbsoluteUrl(rtx);
        boolean hostAbsolute = false;
        if (!absolute) {
            hostAbsolute = rtx.getConfiguration().getBooleanProperty(
                    "useHostAbsoluteUrl");
        }

        boolean secureRequest = isSecure(request);

        // Host-absolute links never downgrade a secure request to http, so changingProtocol can
        // then only mean switching from http to https.
        if (hostAbsolute) {
            secure |= secureRequest;
        }

        boolean changingProtocol = secureRequest != secure
                && !inferProtocolFromRequest(rtx);
        boolean forcingAbsolute = !hostAbsolute
                && (absolute
                        || changingProtocol || Boolean.TRUE.equals(request
                        .getAttribute("com.cyderex.struts.USE_ABSOLUTE_URL")));
        // A protocol change cannot be expressed by a host-absolute URI without scheme, so it is
        // refused unless "secure.protocol.switch.enabled" is set.
        if (hostAbsolute && changingProtocol
                && !isSecureProtocolSwitchEnabled(rtx)) {
            throw new RTXException(
                    "Unable to build URIs that change protocol when also limiting them to be host-absolute");
        }

        FastURLEncoder urlEncoder = new FastURLEncoder(
                (URLCodec) sc.getAttribute("com.cyderex.struts.URL_CODEC"));
        UriBuilder builder = new ForcingUriBuilder(new DefaultUriBuilder(
                urlEncoder), forcingAbsolute, hostAbsolute);

        builder.setProtocol(getProtocol(secure, sc, request));
        builder.setHost(getHost(sc, request));
        builder.setPort(getPort(secure, sc, request));
        builder.setContextPath(getContextPath(sc, request));

        return builder;
    }

    /**
     * Rebuilds the current request as an absolute https URI. The path and query come from the
     * ORIGINAL_* attributes when set, else from the request, and query parameters are parsed by
     * the context's HttpRequestHelper.
     */
    public static UriBuilder newSecureRedirectUriBuilder(
            HttpServletRequest request) throws RTXException {
        ServletContext sc = request.getSession().getServletContext();

        final FastURLEncoder urlEncoder = new FastURLEncoder(
                (URLCodec) sc.getAttribute("com.cyderex.struts.URL_CODEC"));
        UriBuilder builder = new DefaultUriBuilder(urlEncoder);
        builder.setAbsolute(true);
        builder.setProtocol(getProtocol(true, sc, request));
        builder.setHost(getHost(sc, request));
        builder.setPort(getPort(true, sc, request));
        builder.setContextPath(getContextPath(sc, request));
        builder.setPath(StringUtils.defaultIfEmpty((String) request
                .getAttribute(ORIGINAL_REQUEST_PATH_KEY), request
                .getServletPath()));
        String queryString = StringUtils.defaultIfEmpty((String) request
                .getAttribute(ORIGINAL_QUERY_STRING_KEY), request
                .getQueryString());
        if (!StringUtils.isBlank(queryString)) {
            HttpRequestHelper httpRequestHelper = (HttpRequestHelper) sc
                    .getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
            try {
                builder.addParameters(httpRequestHelper
                        .extractQueryParameters(queryString));
            } catch (Throwable e) {
                throw new RTXException("Unable to extract query string parameters",
                        e);
            }
        }
        return builder;
    }

    /**
     * The "query" position (the default) adds parameter "s". The "path" position rewrites e.g.
     * "/css/site.css" to "/wr-static/<fingerprint>/css/site.css". Any other setting, or no
     * fingerprint, leaves the builder unchanged.
     */
    public static void addResourceFingerprint(UriBuilder uriBuilder,
            String path, HttpServletRequest request) {

        ServletContext servletContext = request.getSession()
                .getServletContext();
        RTXManager rtx = (RTXManager) servletContext
                .getAttribute("com.cyderex.struts.RTX");

        String fingerprint = getResourceFingerprint(path, request);
        if (fingerprint == null) {
            return;
        }

        String fingerprintPosition = rtx.getConfiguration().getStringProperty(
                "fingerprintPosition", "query");
        if ("query".equals(fingerprintPosition)) {
            uriBuilder.addParameter("s", fingerprint);

        } else if ("path".equals(fingerprintPosition)) {
            uriBuilder.setPath("/wr-static/" + fingerprint + "/" + StringUtils.strip(path, "/"));
        }
    }

    /**
     * The path is stripped of surrounding slashes before both the resource lookup and the cache
     * key, so "/css/a.css" and "css/a.css" share an entry. A missing or unreadable resource gives
     * null.
     */
    public static String getResourceFingerprint(String path,
            HttpServletRequest request) {

        path = StringUtils.strip(path, "/");
        if (!isFingerprintedPath(path, request)) {
            return null;
        }

        ServletContext servletContext = request.getSession()
                .getServletContext();

        URL resource = null;
        try {
            resource = servletContext.getResource("/" + path);
        } catch (MalformedURLException e) {
        }
        if (resource == null) {
            return null;
        }

        URLConnection resourceConn;
        try {
            resourceConn = resource.openConnection();
        } catch (IOException e) {
            return null;
        }

        // The lock is the String constant itself, shared by every caller in the JVM, so creating
        // the map and reading or updating it are serialized across requests.
        synchronized (PATH_FINGERPRINTS_KEY) {
            Map cache = (Map) servletContext
                    .getAttribute(PATH_FINGERPRINTS_KEY);
            if (cache == null) {
                servletContext.setAttribute(PATH_FINGERPRINTS_KEY,
                        cache = new HashMap());
            }
            Fingerprint fingerprint = (Fingerprint) cache.get(path);
            if (fingerprint != null) {
                // A resource modified after the cached timestamp is rehashed; an unchanged or
                // older timestamp reuses the cached value.
                if (resourceConn.getLastModified() > fingerprint.lastModified) {
                    cache.remove(path);
                    fingerprint = null;
                }
            }
            if (fingerprint == null) {
                fingerprint = computeFingerprint(resourceConn);
            }
            if (fingerprint != null) {
                cache.put(path, fingerprint);
                return fingerprint.value;
            }
            return null;
        }
    }

    /**
     * Only paths with at least two segments outside WEB-INF qualify, e.g. "css/site.css" does but
     * "favicon.ico" and "WEB-INF/x/y" do not. The switch "fingerprintEnabled" defaults to true.
     */
    private static boolean isFingerprintedPath(String path,
            HttpServletRequest request) {

        ServletContext servletContext = request.getSession()
                .getServletContext();
        RTXManager rtx = (RTXManager) servletContext
                .getAttribute("com.cyderex.struts.RTX");
        boolean fingerprintEnabled = rtx.getConfiguration().getBooleanProperty(
                "fingerprintEnabled", true);
        if (!fingerprintEnabled) {
            return false;
        }

        String[] tokens = StringUtils.split(path, '/');
        if (tokens.length <= 1 || "WEB-INF".equals(tokens[0])) {
            return false;
        }

        return true;
    }

    /**
     * Any failure while reading or encoding yields null, so the resource is simply left without a
     * fingerprint.
     */
    private static Fingerprint computeFingerprint(URLConnection resourceConn) {

        final byte[] md5;
        try {
            InputStream in = null;
            try {
                in = resourceConn.getInputStream();
                md5 = DigestUtils.md5(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (Exception e) {
            return null;
        }

        try {
            // The 16-byte MD5 encodes to 24 Base64 characters ending in "=="; stripping padding
            // leaves 22, and '/' and '+' become '-' and '_'.
            final String value = StringUtils.replaceChars(StringUtils.strip(
                    new String(Base64
                            .encodeBase64(md5), "ISO-8859-1"), "="), "/+", "-_");
            final long lastModified = resourceConn.getLastModified();
            return new Fingerprint(value, lastModified);
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Fingerprint {

        final String value;

        final long lastModified;

        Fingerprint(String value, long lastModified) {
            this.value = value;
            this.lastModified = lastModified;
        }
    }

    private static boolean inferProtocolFromRequest(RTXManager rtx) {
        return rtx.getConfiguration().getBooleanProperty(
                "inferProtocolFromRequest", false);
    }

    private static boolean inferPortFromRequest(RTXManager rtx) {
        return rtx.getConfiguration().getBooleanProperty(
                "inferPortFromRequest", false);
    }

    private static boolean isSecureProtocolSwitchEnabled(RTXManager rtx) {
        return rtx.getConfiguration().getBooleanProperty(
                "secure.protocol.switch.enabled");
    }

    /**
     * Any failure reading the web-container property is treated as false.
     */
    private static boolean useAbsoluteUrl(RTXManager rtx) {
        try {
            return "true".equals(rtx.getModelService().getWebContainerProperty(
                    "useAbsoluteURL"));
        } catch (Exception e) {
        }
        return false;
    }
}
