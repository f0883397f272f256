/*
 * Resolves per-request state for a Struts front end: the page and session context maps, absolute
 * URL prefixes, query-string parameters, the navigated link, the start page and encoded BLOB
 * paths. Session lookup branches on a request attribute: stateless requests keep their context on
 * the request, while stateful ones use the HTTP session. When the model preserves the msid link
 * parameter, stateful requests keep one logical session context per msid in session-scoped maps
 * with last-use timestamps. With a session manager present, the chosen context is then bound to an
 * enterprise session matched through a cookie, and the bound map replaces the stored copies. The
 * RTX manager and URL codec are read from servlet context attributes, so both must be registered
 * before the methods that use them run.
 */
package com.cyderex.struts;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXMultiSessionHandler;
import com.cyderex.rtx.application.RTXSession;
import com.cyderex.rtx.application.RTXSessionManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;

/**
 * Helper class which provides utility methods independent from the current HTTP
 * session or request.
 */
public class DefaultHttpRequestHelper implements HttpRequestHelper {

    /**
     * Request-level debug and error messages go to the logger named after the HttpRequestHelper
     * interface.
     */
    protected static final Log LOG = LogFactory.getLog(HttpRequestHelper.class);

    /**
     * Binding messages are written under the RTXSession logger category, so they can be enabled
     * separately from request logging.
     */
    protected static final Log SESSION_LOG = LogFactory.getLog(RTXSession.class);

    /**
     * Holds the RTX manager and URL codec attributes, and is the servlet context used by the
     * two-argument URL overload.
     */
    protected ServletContext servletContext;

    /**
     * Creates a new HTTP request helper bound to a servlet context.
     */
    public DefaultHttpRequestHelper(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Locates or creates the page context bound to an HTTP request.
     */
    public Map locatePageContext(final HttpServletRequest request)
        throws RTXException {
        // One page context per request: the first call creates it and stores it as a request
        // attribute, and later calls in the same request, including after a forward, get the same
        // map.
        Map pageContext = (Map) request
            .getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        if (pageContext != null) {
            return pageContext;
        } else {
            pageContext = ContextFactory.createNewLocalContext();
            request.setAttribute("com.cyderex.struts.PAGE_CONTEXT",
                pageContext);
            return pageContext;
        }
    }

    /**
     * Computes an absolute URL context for an HTTP request.
     */
    public String getAbsoluteURLContext(final boolean secureConnection,
        final HttpServletRequest request) throws RTXException {
        return getAbsoluteURLContext(secureConnection, servletContext, request);
    }

    /**
     * Computes an absolute URL context for an HTTP request.
     */
    public String getAbsoluteURLContext(final ServletContext servletContext,
        final ServletRequest request) throws RTXException {
        // The caller does not pass the scheme here; it comes from Requests.isSecure, and the
        // servlet context passed as an argument is used instead of the bound one.
        return getAbsoluteURLContext(Requests.isSecure(request),
            servletContext, request);
    }

    /**
     * Computes an absolute URL context for an HTTP request from a client.
     */
    protected String getAbsoluteURLContext(final boolean secure,
        final ServletContext servletContext, final ServletRequest request)
        throws RTXException {
        final StringBuffer url = new StringBuffer();

        // 1. Compute scheme
        final String protocol = Requests.getProtocol(secure, servletContext,
            request);
        url.append(protocol);
        url.append("://");

        // 2. Compute host
        url.append(Requests.getHost(servletContext, request));

        // 3. Compute port
        final int port = Requests.getPort(secure, servletContext, request);
        if (Requests.isPortRequired(protocol, port)) {
            url.append(":");
            url.append(Integer.toString(port));
        }

        // 4. Compute context
        url.append(Requests.getContextPath(servletContext, request));

        // Returns the URL context
        return url.toString();
    }

    /**
     * Extracts the parameters of the query part of an URL.
     */
    public Map extractQueryParameters(final String queryString)
        throws DecoderException {
        final Map queryParams = new HashMap();
        // Null, empty or whitespace-only input yields an empty, mutable map.
        if (StringUtils.isBlank(queryString)) {
            // Returns an empty map
            return queryParams;
        }
        // The codec must be registered in the servlet context under this attribute before any
        // parameter carrying a value is decoded.
        final URLCodec urlCodec = (URLCodec) this.servletContext
            .getAttribute("com.cyderex.struts.URL_CODEC");
        // Extract the query part of the URL and split parameters
        final String[] params = StringUtils.split(queryString.substring(
            queryString.indexOf('?') + 1), '&');
        // params holds the text after the first '?', or the whole string when there is none, and
        // split drops empty tokens, so 'a=1&&b' gives two pieces. Each piece is split at its first
        // '=' only, so 'x=a=b' names x with raw value 'a=b'; a piece without '=' maps its name to
        // the empty string.
        for (int i = 0; i < params.length; i++) {
            // Split name and value
            final String[] tokens = StringUtils.splitPreserveAllTokens(params[i],
                "=", 2);
            // Extract name
            final String name = tokens[0];
            // Extract values
            final Object value = tokens.length == 2 ? Requests
                .deserializeValue(urlCodec.decode(tokens[1])) : "";
            // Values collect in a list per name, so repeated names accumulate in query order; an
            // Object[] returned by deserialization is flattened into that list.
            List listValues = (List) queryParams.get(name);
            if (listValues == null) {
                queryParams.put(name, listValues = new ArrayList());
            }
            if (value instanceof Object[]) {
                listValues.addAll(Arrays.asList((Object[]) value));
            } else {
                listValues.add(value);
            }
        }
        // Convert and reorganize multi-value parameters
        for (final Iterator i = queryParams.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final List values = (List) entry.getValue();
            // Single values are unwrapped and several become an Object[]; for 'p?a=1&a=2&b', a
            // ends with a two-element array of its deserialized values and b with the empty
            // string. setValue does not change the map's structure, so rewriting during iteration
            // is allowed.
            if (values.size() == 1) {
                entry.setValue(values.get(0));
            } else {
                entry.setValue(values.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY));
            }
        }

        // Returns the extracted parameters
        return queryParams;
    }

    /**
     * Returns the first request attribute or parameter whose name starts with
     * the given prefix; image button coordinates suffixes are stripped.
     */
    private String getParameterStartingWith(String prefix,
        final HttpServletRequest request) {
        // Attributes are scanned before parameters and win over them; the first match in
        // enumeration order is returned, and attribute names come back unchanged.
        for (final Enumeration attrNames = request.getAttributeNames(); attrNames
            .hasMoreElements();) {
            final String attrName = (String) attrNames.nextElement();
            if (attrName.startsWith(prefix)) {
                return attrName;
            }
        }

        for (final Enumeration paramNames = request.getParameterNames(); paramNames
            .hasMoreElements();) {
            final String paramName = (String) paramNames.nextElement();
            if (paramName.startsWith(prefix)) {
                // Image submit buttons send name.x and name.y, so either suffix is removed:
                // 'button:save.x' becomes 'button:save'.
                return paramName.endsWith(".x") || paramName.endsWith(".y") ? paramName.substring(0,
                    paramName.length() - 2)
                    : paramName;
            }
        }

        return null;
    }

    /**
     * Returns the value of a named attribute or parameter, or the empty string
     * if both are null.
     */
    public String getRequestAttributeOrParameter(
        final HttpServletRequest request, final String name) {
        // The attribute takes precedence over the parameter, and the empty-string fallback means
        // this method never returns null.
        String currentValue = BeanHelper.asString(request
            .getAttribute(name));
        if (currentValue == null) {
            currentValue = BeanHelper.asString(request
                .getParameter(name));
        }
        if (currentValue == null) {
            currentValue = "";
        }

        return currentValue;
    }

    /**
     * Returns the link navigated from an HTTP request, that is, the link named
     * by a button parameter or attribute, or the value of the <tt>link</tt>
     * parameter or attribute.
     */
    public String getNavigatedLinkId(final HttpServletRequest request) {
        // The 'button:' prefix is searched before 'button#', and only when neither matches does
        // the plain link parameter, then the link attribute, apply.
        String linkId = getParameterStartingWith("button:",
            request);
        if (linkId == null) {
            linkId = getParameterStartingWith(
                "button#", request);
        }
        if (linkId == null) {
            linkId = request.getParameter("link");
            if (linkId == null) {
                linkId = BeanHelper.asString(request
                    .getAttribute("link"));
            }
        }
        // Text from the first underscore on is dropped unless the underscore is the first
        // character: 'button:save_2.x' arrives as 'button:save_2', becomes 'button:save', and the
        // prefix removal below leaves 'save'.
        if (linkId != null && linkId.indexOf("_") > 0) {
            linkId = StringUtils.substringBefore(linkId, "_");
        }
        linkId = StringUtils.removeStart(linkId, "button:");
        linkId = StringUtils.removeStart(linkId,
            "button#");
        // An empty result, such as from a bare 'button:' name, is reported as null.
        return StringUtils.defaultIfEmpty(linkId, null);
    }

    /**
     * Returns the current start page, that is, the page which is currently
     * requested by the client. The last computed start page (highest priority)
     * is followed by a request parameter and then a request attribute named
     * <tt>sp</tt>.
     */
    public String computeStartPage(final HttpServletRequest request) {
        // The resolved page is cached on the request, so repeated calls return the first non-empty
        // answer without rereading sp.
        String startPage = (String) request
            .getAttribute("com.cyderex.struts.LAST_PAGE");
        if (!StringUtils.isEmpty(startPage)) {
            return startPage;
        }

        // Then look for a parameter named sp
        startPage = request.getParameter("sp");
        if (StringUtils.isEmpty(startPage)) {
            // Then look for a request attribute named sp
            startPage = BeanHelper.asString(request
                .getAttribute("sp"));
        }
        // Caching runs even when nothing was found; the servlet API treats a null value as
        // removing the attribute, so a later call searches again.
        request.setAttribute("com.cyderex.struts.LAST_PAGE", startPage);
        return startPage;
    }

    /**
     * encodes the parts of the blob path delimited by slashes and by the first
     * question mark
     * @param path the original path to encode
     * @param urlCodec the codec used to encode
     * @return the encoded path
     */
    public String encodeBLOBPath(String path, URLCodec urlCodec) {
        // Null or empty paths and a missing codec return the input unchanged.
        if (StringUtils.isEmpty(path) || urlCodec == null) {
            return path;
        }

        // Characters accumulate in tmp until a delimiter, then the segment is encoded and the
        // delimiter copied raw; only the first '?' counts as a delimiter, later ones are encoded
        // with their segment.
        StringBuffer newPath = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        int count = path.length();
        boolean firstQuestionMark = true;
        for (int i = 0; i < count; i++) {
            char c = path.charAt(i);
            if (c == '/' || (c == '?' && firstQuestionMark)) {
                if (c == '?')
                    firstQuestionMark = false;
                if (tmp.length() > 0) {
                    try {
                        // URLCodec encodes spaces as '+', which is rewritten to %20 for paths; a
                        // literal '+' is already encoded as %2B, so it is not affected. Example:
                        // 'a b/c?d?e' becomes 'a%20b/c?d%3Fe'. On failure the raw segment is kept
                        // so the path is still emitted.
                        newPath.append(StringUtils.replace(
                            urlCodec.encode(tmp.toString()), "+", "%20"));
                    } catch (EncoderException e) {
                        // ignore
                        newPath.append(tmp);
                    }

                    // Clearing tmp starts the next segment empty; consecutive delimiters such as
                    // '//' pass through without encoding an empty segment.
                    tmp.setLength(0);
                }
                newPath.append(c);
            } else {
                tmp.append(c);
            }
        }

        // The trailing segment after the last delimiter is flushed here, with the same raw
        // fallback on failure.
        if (tmp.length() > 0) {
            try {
                newPath.append(StringUtils.replace(urlCodec.encode(tmp
                    .toString()), "+", "%20"));
            } catch (EncoderException e) {
                // ignore
                newPath.append(tmp);
            }
        }

        return newPath.toString();
    }
    
    /**
     * decodes the parts of the blob path delimited by slashes and by the first
     * question mark
     * @param path the original path to decode
     * @param urlCodec the codec used to decode
     * @return the decoded path
     */
    public String decodeBLOBPath(String path, URLCodec urlCodec) {
        // Same segmentation as encodeBLOBPath, so delimiters themselves are never decoded, while
        // '%2F' inside a segment becomes a literal '/'.
        if (StringUtils.isEmpty(path) || urlCodec == null) {
            return path;
        }

        StringBuffer newPath = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        int count = path.length();
        boolean firstQuestionMark = true;
        for (int i = 0; i < count; i++) {
            char c = path.charAt(i);
            if (c == '/' || (c == '?' && firstQuestionMark)) {
                if (c == '?')
                    firstQuestionMark = false;
                if (tmp.length() > 0) {
                    try {
                        // URLCodec decoding also turns '+' into a space, so 'a+b/c' and 'a%20b/c'
                        // both yield 'a b/c'; on a malformed escape the segment is kept encoded.
                        newPath.append(urlCodec.decode(tmp.toString()));
                    } catch (DecoderException e) {
                        // ignore
                        newPath.append(tmp);
                    }
                    tmp.setLength(0);
                }
                newPath.append(c);
            } else {
                tmp.append(c);
            }
        }

        if (tmp.length() > 0) {
            try {
                newPath.append(urlCodec.decode(tmp.toString()));
            } catch (DecoderException e) {
                // ignore
                newPath.append(tmp);
            }
        }

        return newPath.toString();
    }

    /**
     * Registers a temporary file so that it can be properly removed.
     */
    public void registerVirtualFile(final File virtualFile,
        final HttpSession session) {
        // A null file is ignored; otherwise the JVM deletes the file at exit, and when a session
        // is given the file is also added to a set kept in that session.
        if (virtualFile != null) {
            virtualFile.deleteOnExit();
            // Bind to session
            if (session != null) {
                Set sessionVirtualFiles = (Set) session
                    .getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
                if (sessionVirtualFiles == null) {
                    sessionVirtualFiles = new HashSet();
                }
                sessionVirtualFiles.add(virtualFile);
                // The set is stored back after every add, which also installs it on first use when
                // the attribute was absent.
                session.setAttribute("com.cyderex.rtx.VIRTUAL_FILES",
                    sessionVirtualFiles);
            }
        }
    }

    /**
     * Writes to the log an action request.
     */
    protected void logDebug(final String action, final ActionMapping mapping) {
        // Messages read qualifier, then the mapping path in brackets, then the action, e.g.
        // '[/save]submit' after the qualifier; the guard skips building the string when debug is
        // off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(LogHelper.getQualifier() + "[" + mapping.getPath() + "]"
                + action);
        }
    }

    /**
     * Writes to the log an action request that failed.
     */
    protected void logError(final String action, final Throwable throwable,
        final ActionMapping mapping) {
        // Same message shape as logDebug, with the throwable passed along for its stack trace.
        if (LOG.isErrorEnabled()) {
            LOG
                .error(LogHelper.getQualifier() + "[" + mapping.getPath()
                    + "]" + action, throwable);
        }
    }

    /**
     * Reads the manager from the servlet context on each call; locateStatefulSessionContext
     * dereferences it, so it must be registered before stateful requests arrive.
     */
    private RTXManager getManager() {
        return (RTXManager) this.servletContext
            .getAttribute("com.cyderex.struts.RTX");
    }

    /**
     * Returns a log message describing an HTTP request.
     */
    public static String asString(final HttpServletRequest request) {

        // Builds three sections, headers, attributes and parameters, one name=value line each;
        // ArrayUtils.toString renders array values as {a,b}, and getParameter shows only the first
        // value of a multi-valued parameter.
        final StringBuffer sb = new StringBuffer();
        Enumeration en = request.getHeaderNames();
        sb.append("-------- HEADERS ----------\n");
        while (en.hasMoreElements()) {
            final String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "=" + request.getHeader(name) + "\n");
        }
        en = request.getAttributeNames();
        sb.append("-------- ATTRIBUTES ----------\n");
        while (en.hasMoreElements()) {
            final String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "=" + ArrayUtils.toString(request.getAttribute(name)) + "\n");
        }
        en = request.getParameterNames();
        sb.append("-------- PARAMETERS ----------\n");
        while (en.hasMoreElements()) {
            final String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "=" + ArrayUtils.toString(request.getParameter(name)) + "\n");
        }
        return sb.toString();
    }

    /**
     * Takes the stateless path when the STATELESS_REQUEST attribute is Boolean.TRUE, which keeps
     * the context on the request and never touches the HTTP session; otherwise the stateful path
     * calls request.getSession(). Either way the result becomes this thread's session context.
     */
    public Map locateSessionContext(final HttpServletRequest request)
        throws RTXException {
        final RTXManager rtx = this.getManager();
        Map sessionContext = null;
        if (Boolean.TRUE.equals(request
            .getAttribute("com.cyderex.rtx.STATELESS_REQUEST")))
            sessionContext = locateStatelessSessionContext(request,
                rtx);
        else
            sessionContext = locateStatefulSessionContext(request,
                rtx);
        ThreadLocalContext.setSessionContext(sessionContext);

        return sessionContext;
    }

    /**
     * Locates or creates the session context bound to an HTTP session.
     */
    public Map locateSessionContext(final HttpSession session)
        throws RTXException {
        // One context per HTTP session, created on first use; the thread-local context and session
        // id are set on every call so later code on this thread can reach them.
        Map sessionContext = (Map) session
            .getAttribute("com.cyderex.struts.SESSION_CONTEXT");
        if (sessionContext == null) {
            sessionContext = ContextFactory.createNewSessionContext();
            session.setAttribute("com.cyderex.struts.SESSION_CONTEXT",
                sessionContext);
        }
        // Store the session context
        ThreadLocalContext.setSessionContext(sessionContext);
        ThreadLocalContext.setSessionId(session.getId());
        return sessionContext;
    }

    /**
     * Request-scoped context: a stateless request gets a fresh map unless an earlier call in the
     * same request already created one.
     */
    private Map locateStatelessSessionContext(
        final HttpServletRequest request, final RTXManager rtx) {
        Map sessionContext = (Map) request
            .getAttribute("com.cyderex.struts.SESSION_CONTEXT");
        if (sessionContext == null) {
            sessionContext = ContextFactory.createNewSessionContext();
            request.setAttribute(
                "com.cyderex.struts.SESSION_CONTEXT", sessionContext);
        }
        return sessionContext;
    }

    /**
     * Returns the HTTP-session-backed context, bound to an enterprise session when the application
     * has a session manager, and runs the multi-session handler when a new logical session was
     * opened from an existing one.
     */
    private Map locateStatefulSessionContext(
        final HttpServletRequest request, final RTXManager rtx)
        throws RTXException {
        // getSession() creates the HTTP session when none exists, and its id is published to the
        // thread before any binding.
        final HttpSession session = request.getSession();
        ThreadLocalContext.setSessionId(session.getId());
        Map sessionContext = null;
        Map sourceSessionContext = null;
        // newSession is true only for the literal 'true' attribute or parameter, and only once per
        // request: the consumed marker stops a second pass in the same request from opening
        // another logical session.
        boolean newSession = "true".equals(getRequestAttributeOrParameter(
            request, "newSession"))
            && !Boolean.TRUE.equals(request
                .getAttribute("newSession.consumed"));
        if (newSession) {
            // Mark the attribute as already handled
            request.setAttribute("newSession.consumed", Boolean.TRUE);
        }

        // Logical sessions per msid are used only when the model preserves msid in links; the pair
        // gives the active context and the one named by the request's original msid, which feeds
        // the handler below.
        if (rtx.getModelService().getLinkPreservedParameters().contains(
            "msid")) {
            final Pair sessionPair = locateMultiSessionContext(
                request, session, newSession, rtx);
            sessionContext = (Map) sessionPair.first;
            sourceSessionContext = (Map) sessionPair.second;
        } else {
            sessionContext = locateSessionContext(session);
        }

        final RTXSessionManager sessionManager = rtx.getApplication()
            .getSessionManager();
        // Without a session manager no enterprise binding happens.
        if (sessionManager != null) {
            final String appSessionId = BeanHelper
                .asString(sessionContext
                    .get("com.cyderex.rtx.session.APP_SESSION_ID"));
            final String appSessionIdCookieValue = CookiesHelper
                .getApplicationSessionId(request, rtx);
            // Early returns keep an existing binding. The context's stored id must name a live
            // session; then a new HTTP session keeps it when the cookie is blank, stale or equal,
            // and an existing HTTP session keeps it only when the cookie is equal. A cookie naming
            // a different live session falls through to rebinding. These returns also skip the
            // multi-session handler.
            if (!StringUtils.isBlank(appSessionId)
                && sessionManager.lookupSession(appSessionId) != null) {
                if (session.isNew()) {
                    if (!StringUtils.isBlank(appSessionIdCookieValue)
                        && sessionManager
                            .lookupSession(appSessionIdCookieValue) != null) {
                        if (appSessionIdCookieValue.equals(appSessionId)) {
                            // The session is already bound
                            return sessionContext;
                        }
                    } else {
                        // A valid cookie does not exist, so we assume that the
                        // existing session is still alive
                        return sessionContext;
                    }
                } else {
                    if (appSessionId.equals(appSessionIdCookieValue)) {
                        // The session is already bound
                        return sessionContext;
                    }
                }
            }
            // The cookie's id is used whenever it is non-empty, otherwise the stored id; when that
            // lookup finds nothing, a new enterprise session is created.
            sessionContext.put("com.cyderex.rtx.session.BOUND_FLAG",
                Boolean.FALSE);

            RTXSession rtxSession = sessionManager
                .lookupSession(StringUtils.defaultIfEmpty(
                    appSessionIdCookieValue, appSessionId));
            if (rtxSession == null) {
                rtxSession = sessionManager.createNewSession();
            }
            // The listener, keyed by model id, invalidates this HTTP session when the enterprise
            // session is disposed.
            rtxSession.setModelListener(rtx.getModelService().getModelId(),
                new RTXSession.RTXSessionListener() {

                    public void onDispose() {
                        try {
                            session.invalidate();
                        } catch (Exception e) {
                            // Ignore, the session might be just invalid
                        }
                    }
                });
            if (SESSION_LOG.isDebugEnabled()) {
                final String model = rtx.getApplication().getModelName(
                    rtx.getModelService().getModelId());
                SESSION_LOG.debug("[" + model
                    + "] Binding HTTP session '" + session.getId()
                    + "' to enterprise session " + rtxSession.getId());
            }
            // bind returns the context to use from now on, and it replaces the stored copies: the
            // per-msid entry under its msid key, then the session attribute. The multi-session map
            // was created by locateMultiSessionContext earlier in this call, so it is present in
            // the msid branch.
            sessionContext = rtxSession.bind(sessionContext);

            if (rtx.getModelService().getLinkPreservedParameters().contains(
                "msid")) {
                final Map multiSessions = (Map) session
                    .getAttribute("com.cyderex.rtx.MULTI_SESSIONS");
                multiSessions.put(sessionContext.get("msid"), sessionContext);
            }
            session.setAttribute("com.cyderex.struts.SESSION_CONTEXT",
                sessionContext);
            request.setAttribute("com.cyderex.rtx.session.APP_SESSION_ID",
                rtxSession.getId());
        }

        // If a new logical session has been requested, we try to check whether
        // an handler is configured and, if there is, we run it.
        if (newSession && sourceSessionContext != null) {
            // The class named by the multiSessionHandler property is built with its no-argument
            // constructor on each qualifying request and initialized with the new and source
            // contexts; instantiation failures and classes not implementing RTXMultiSessionHandler
            // raise RTXException.
            final String clazz = rtx.getConfiguration().getStringProperty(
                "multiSessionHandler", null);
            if (clazz != null) {
                Object handler = null;
                try {
                    handler = ClassUtils.getClass(clazz).newInstance();
                } catch (final Throwable t) {
                    throw new RTXException(
                        "Unable to instantiate the multi-session handler '"
                            + clazz + "'",
                        t);
                }
                if (!(handler instanceof RTXMultiSessionHandler)) {
                    throw new RTXException("Class "
                        + clazz
                        + " does not implement interface "
                        + RTXMultiSessionHandler.class.getName());
                }
                ((RTXMultiSessionHandler) handler).initialize(sessionContext,
                    sourceSessionContext, rtx);
            }
        }
        return sessionContext;
    }

    /**
     * Resolves the logical session for this request's msid inside the HTTP session, purges logical
     * sessions idle past the session timeout, and returns the active context paired with the one
     * the request's original msid named.
     */
    private Pair locateMultiSessionContext(
        final HttpServletRequest request, final HttpSession session,
        final boolean newSession, final RTXManager rtx) throws RTXException {

        // One timestamp serves both to generate ids and to stamp last use, so the current id's
        // entry, stamped before the purge, is never removed by it.
        final long currentMillis = System.currentTimeMillis();

        String currentMultiSessionId = StringUtils.defaultIfEmpty(
            getRequestAttributeOrParameter(request,
                "msid"), null);
        // A new-session request ignores the incoming msid and generates one from the clock in
        // radix 21, upper-cased; with no new-session request and no msid, an id is generated only
        // when the project property msidAlways is 'true', otherwise the id stays null.
        String multiSessionId = newSession ? null : currentMultiSessionId;
        if (multiSessionId == null) {
            if (newSession) {
                multiSessionId = Long.toString(currentMillis, 21).toUpperCase(
                    Locale.US);
            } else {
                if ("true"
                    .equals(rtx.getModelService().getProjectProperty(
                        "msidAlways"))) {
                    multiSessionId = Long.toString(currentMillis, 21)
                        .toUpperCase(Locale.US);
                }
            }
            // The chosen id is exposed as a request attribute, which
            // getRequestAttributeOrParameter reads ahead of the msid parameter.
            request.setAttribute("msid",
                multiSessionId);
        }
        // Synchronize sessions
        Map multiSessionsLastModified = (Map) session
            .getAttribute("com.cyderex.rtx.MULTI_SESSIONS_LAST_MODIFIED");
        if (multiSessionsLastModified == null) {
            // Both maps are synchronized wrappers shared by concurrent requests of one HTTP
            // session; timestamps are stored as decimal strings of epoch milliseconds.
            multiSessionsLastModified = MapUtils
                .synchronizedMap(new HashMap());
            session.setAttribute(
                "com.cyderex.rtx.MULTI_SESSIONS_LAST_MODIFIED",
                multiSessionsLastModified);
        }
        multiSessionsLastModified.put(multiSessionId, String
            .valueOf(currentMillis));
        // Synchronize sessions
        Map multiSessions = (Map) session
            .getAttribute("com.cyderex.rtx.MULTI_SESSIONS");
        if (multiSessions == null) {
            multiSessions = MapUtils.synchronizedMap(new HashMap());
            session.setAttribute("com.cyderex.rtx.MULTI_SESSIONS",
                multiSessions);
        }
        // The timeout in milliseconds
        final long timeout = 1000L * session.getMaxInactiveInterval();
        // getMaxInactiveInterval is in seconds, so 1800 gives 1,800,000 ms; a negative interval,
        // which the servlet API uses for sessions that never expire, or zero skips the purge.
        if (timeout > 0) {
            // Get rid of unused multi sessions. The map's lock is held for the whole pass, since
            // concurrent requests of the same HTTP session stamp and remove its entries.
            synchronized (multiSessionsLastModified) {
                for (final Iterator i = multiSessionsLastModified.entrySet()
                    .iterator(); i.hasNext();) {
                    final Map.Entry entry = (Map.Entry) i.next();
                    final long lastModified = Long.valueOf(entry.getValue()
                        .toString()).longValue();
                    // An id idle longer than the timeout loses its context from both maps and is
                    // unbound from its enterprise session; with a 1,800,000 ms timeout, an entry
                    // stamped 1,900,000 ms ago is removed.
                    if (currentMillis - lastModified > timeout) {
                        // Get rid of the removed multi session
                        final Map msessionContext = (Map) multiSessions.remove(entry
                            .getKey());
                        unbind(msessionContext, rtx);
                        i.remove();
                    }
                }
            }
        }
        // Get-or-create the context for the chosen id; a new one records its own msid so the
        // binding code can store it back under that key after bind.
        Map sessionContext = (Map) multiSessions.get(multiSessionId);
        if (sessionContext == null) {
            sessionContext = ContextFactory.createNewSessionContext();
            multiSessions.put(multiSessionId, sessionContext);
            sessionContext.put("msid",
                multiSessionId);
        }
        // The active logical context also becomes the session-wide context attribute.
        session.setAttribute("com.cyderex.struts.SESSION_CONTEXT",
            sessionContext);
        // The second element is the context of the msid the request arrived with: after a
        // new-session request it is the previous logical session, and otherwise, when an msid was
        // sent, it is the same map as the first.
        return new Pair(sessionContext, multiSessions
            .get(currentMultiSessionId));
    }

    /**
     * Detaches a purged logical context: the enterprise session named by its stored id drops the
     * listener registered for this model and unbinds the context. Nothing happens without a
     * session manager or when no enterprise session is found.
     */
    @SuppressWarnings("unchecked")
    private void unbind(final Map sessionContext, final RTXManager rtx)
        throws RTXException {
        final RTXSessionManager sessionManager = rtx.getApplication()
            .getSessionManager();
        if (sessionManager != null) {
            final String wrSessionId = BeanHelper
                .asString(sessionContext
                    .get("com.cyderex.rtx.session.APP_SESSION_ID"));
            final RTXSession rtxSession = sessionManager
                .lookupSession(wrSessionId);
            if (rtxSession != null) {
                rtxSession.removeModelListener(rtx.getModelService()
                    .getModelId());
                rtxSession.unbind(sessionContext);
            }
        }
    }
}
