/*
 * Finds or creates the context maps that Struts request handling works with and offers request
 * utilities: absolute context URLs, query-string parsing, navigated link ids, start pages,
 * per-segment path encoding and per-session temporary files. Page contexts live in a request
 * attribute. Session contexts live on the request for stateless requests and on the HTTP session
 * otherwise. When "msid" is a link-preserved parameter, the session context is split per msid
 * through MultiSession, bound to an enterprise RTXSession when the application has a session
 * manager, and finally seeded by a configured handler. The chosen session context is published to
 * ThreadLocalContext, so later code on the same thread sees it.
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
import java.io.Serializable;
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

public class DefaultHttpRequestHelper implements HttpRequestHelper {

    /**
     * Logs under the HttpRequestHelper category rather than this class, so logging configured for
     * the interface name controls these messages.
     */
    protected static final Log LOG = LogFactory.getLog(HttpRequestHelper.class);

    /**
     * Uses the RTXSession category, so messages about binding an HTTP session to an enterprise
     * session appear alongside the session-manager logging.
     */
    protected static final Log SESSION_LOG = LogFactory.getLog(RTXSession.class);

    /**
     * Serves as the default context for URL building and is where the RTXManager and the URLCodec
     * are read from as attributes.
     */
    protected ServletContext servletContext;

    public DefaultHttpRequestHelper(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * The map is cached in a request attribute, so every call within one request returns the same
     * map and each new request starts with a fresh one.
     */
    public Map locatePageContext(HttpServletRequest request) throws RTXException {
        Map pageContext = (Map) request.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        if (pageContext != null) {
            return pageContext;
        }
        pageContext = ContextFactory.createNewLocalContext();

        request.setAttribute("com.cyderex.struts.PAGE_CONTEXT", pageContext);
        return pageContext;
    }

    public String getAbsoluteURLContext(boolean secure, HttpServletRequest request) throws RTXException {
        return getAbsoluteURLContext(secure, servletContext, request);
    }

    /**
     * Derives the secure flag from the request itself, whereas the overload above lets the caller
     * force it.
     */
    public String getAbsoluteURLContext(ServletContext servletContext, ServletRequest request) throws RTXException {
        return getAbsoluteURLContext(Requests.isSecure(request), servletContext, request);
    }

    protected String getAbsoluteURLContext(boolean secure, ServletContext servletContext, ServletRequest request)
            throws RTXException {
        StringBuffer url = new StringBuffer();

        String protocol = Requests.getProtocol(secure, servletContext, request);
        url.append(protocol);
        url.append("://");
        url.append(Requests.getHost(servletContext, request));
        int port = Requests.getPort(secure, servletContext, request);
        if (Requests.isPortRequired(protocol, port)) {
            url.append(":");
            url.append(Integer.toString(port));
        }
        url.append(Requests.getContextPath(servletContext, request));

        return url.toString();
    }

    /**
     * Returns a map from parameter name to a single value, or to an Object[] when a name occurs
     * more than once; a blank input gives an empty map.
     */
    public Map extractQueryParameters(String queryString) throws DecoderException {
        Map queryParams = new HashMap();
        if (StringUtils.isBlank(queryString)) {
            return queryParams;
        }
        URLCodec urlCodec = (URLCodec) servletContext.getAttribute("com.cyderex.struts.URL_CODEC");
        // When there is no '?', indexOf returns -1 and the whole string is kept, so both full URLs
        // and bare query strings are accepted.
        queryString = queryString.substring(queryString.indexOf('?') + 1);
        String[] params = StringUtils.split(queryString, '&');
        for (int i = 0; i < params.length; i++) {
            String[] tokens = StringUtils.split(params[i], '=');
            String name = tokens[0];
            // A parameter without '=' (for example "b" in "a=1&b") gets the empty string;
            // otherwise the value is URL-decoded and then passed through
            // Requests.deserializeValue.
            Object value = (tokens.length == 2) ? Requests.deserializeValue(urlCodec.decode(tokens[1])) : "";
            List listValues = (List) queryParams.get(name);
            if (listValues == null) {
                queryParams.put(name, listValues = new ArrayList());
            }
            // Array results from deserialization are flattened into the same list, so repeated
            // names and array-valued parameters merge into one value sequence.
            if (value instanceof Object[]) {
                listValues.addAll(Arrays.asList((Object[]) value));
            } else {
                listValues.add(value);
            }
        }
        // Second pass that collapses lists: "a=1&a=2&b" ends with a mapped to a two-element
        // Object[] and b mapped to "".
        Iterator i = queryParams.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            List values = (List) entry.getValue();
            if (values.size() == 1) {
                entry.setValue(values.get(0));
            } else {
                entry.setValue(values.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY));
            }
        }
        return queryParams;
    }

    /**
     * Attribute names are checked before parameter names, and the first name in enumeration order
     * that carries the prefix wins.
     */
    private String getParameterStartingWith(String prefix, HttpServletRequest request) {

        Enumeration names = request.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.startsWith(prefix)) {
                return name;
            }
        }
        names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.startsWith(prefix)) {
                // Image submit buttons send their click coordinates as name.x and name.y, so the
                // suffix is dropped to recover the button name.
                if (name.endsWith(".x") || name.endsWith(".y")) {
                    return name.substring(0, name.length() - 2);
                }
                return name;
            }
        }

        return null;
    }

    /**
     * The attribute takes precedence over the parameter; the method never returns null, only ""
     * when neither is present.
     */
    public String getRequestAttributeOrParameter(HttpServletRequest request, String name) {
        String currentValue = BeanHelper.asString(request.getAttribute(name));
        if (currentValue == null) {
            currentValue = BeanHelper.asString(request.getParameter(name));
        }
        if (currentValue == null) {
            return "";
        }
        return currentValue;
    }

    /**
     * The sources are tried in this order: a "button:" name, a "button#" name, the "link"
     * parameter and then the "link" attribute.
     */
    public String getNavigatedLinkId(HttpServletRequest request) {
        String linkId = getParameterStartingWith("button:", request);
        if (linkId == null) {
            linkId = getParameterStartingWith("button#", request);
        }
        if (linkId == null) {
            linkId = request.getParameter("link");
            if (linkId == null)
                linkId = BeanHelper.asString(request.getAttribute("link"));
        }

        // Requiring indexOf to be greater than zero means an id that starts with an underscore is
        // kept whole.
        if (linkId != null) {
            // keep only the part before the first underscore
            if (linkId.indexOf("_") > 0) {
                linkId = StringUtils.substringBefore(linkId, "_");
            }
        }
        // The prefix is stripped after the underscore cut; for example "button:save_3.x" becomes
        // "button:save_3", then "button:save", then "save". An empty result is turned into null.
        linkId = StringUtils.removeStart(linkId, "button:");
        linkId = StringUtils.removeStart(linkId, "button#");

        return StringUtils.defaultIfEmpty(linkId, null);
    }

    /**
     * A non-empty value cached under LAST_PAGE is returned directly. Otherwise the "sp" parameter,
     * then the "sp" attribute, is read and cached, so later calls in the same request skip the
     * lookup.
     */
    public String computeStartPage(HttpServletRequest request) {
        String startPage = (String) request.getAttribute("com.cyderex.struts.LAST_PAGE");
        if (!StringUtils.isEmpty(startPage))
            return startPage;

        startPage = request.getParameter("sp");
        if (StringUtils.isEmpty(startPage)) {
            startPage = BeanHelper.asString(request.getAttribute("sp"));
        }
        request.setAttribute("com.cyderex.struts.LAST_PAGE", startPage);
        return startPage;
    }

    /**
     * Each segment between '/' separators, and around the first '?' only, is URL-encoded on its
     * own while the separators stay literal. Any later '?' is encoded as part of its segment.
     */
    public String encodeBLOBPath(String path, URLCodec urlCodec) {
        if (StringUtils.isEmpty(path) || urlCodec == null) {
            return path;
        }
        StringBuffer newPath = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        int count = path.length();
        boolean firstQuestionMark = true;
        for (int i = 0; i < count; i++) {
            char c = path.charAt(i);
            if (c == '/' || c == '?' && firstQuestionMark) {
                if (c == '?')
                    firstQuestionMark = false;
                if (tmp.length() > 0) {
                    try {
                        // URLCodec encodes a space as '+', which is replaced with %20 for path
                        // use; a literal '+' has already become %2B, so "a b/c+d" gives
                        // "a%20b/c%2Bd".
                        newPath.append(StringUtils.replace(urlCodec.encode(tmp.toString()), "+", "%20"));
                    } catch (EncoderException e) {
                        // When encoding fails, the raw segment is kept rather than aborting the
                        // whole path.
                        newPath.append(tmp);
                    }
                    tmp.setLength(0);
                }
                newPath.append(c);
            } else {
                tmp.append(c);
            }
        }
        // Flushes the text after the last separator, which the loop only buffers.
        if (tmp.length() > 0) {
            try {
                newPath.append(StringUtils.replace(urlCodec.encode(tmp.toString()), "+", "%20"));
            } catch (EncoderException e) {
                newPath.append(tmp);
            }
        }
        return newPath.toString();
    }

    /**
     * Mirrors encodeBLOBPath, decoding each segment separately and splitting on '/' and the first
     * '?' only, so "a%20b/c" becomes "a b/c".
     */
    public String decodeBLOBPath(String path, URLCodec urlCodec) {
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
                        newPath.append(urlCodec.decode(tmp.toString()));
                    } catch (DecoderException e) {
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
                newPath.append(tmp);
            }
        }
        return newPath.toString();
    }

    /**
     * Any non-null file is marked for deletion at JVM exit even when there is no session. With a
     * session, the file is also added to a Set stored in the session.
     */
    public void registerVirtualFile(File file, HttpSession session) {
        if (file != null) {
            file.deleteOnExit();
            if (session != null) {
                Set sessionVirtualFiles = (Set) session.getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
                if (sessionVirtualFiles == null) {
                    sessionVirtualFiles = new HashSet();
                }
                sessionVirtualFiles.add(file);
                // The set is written back on every call, so a newly created set gets stored and an
                // existing one is re-announced to the session as an updated attribute.
                session.setAttribute("com.cyderex.rtx.VIRTUAL_FILES", sessionVirtualFiles);
            }
        }
    }

    /**
     * Prefixes the message with the LogHelper qualifier and the bracketed mapping path; the
     * mapping must not be null.
     */
    protected void logDebug(String message, ActionMapping mapping) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + message);
        }
    }

    protected void logError(String message, Throwable throwable, ActionMapping mapping) {
        if (LOG.isErrorEnabled()) {
            LOG.error(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + message, throwable);
        }
    }

    /**
     * Returns null when the attribute is absent; the stateful session path dereferences the
     * result, while the stateless path does not use it.
     */
    private RTXManager getManager() {
        return (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
    }

    /**
     * Util function for simple debug purposes. Output all the headers,
     * attributes and parameters of a request.
     *
     * @param request The request to show the headers, attributes and parameters of
     */
    public static String asString(HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        Enumeration en = request.getHeaderNames();
        sb.append("-------- HEADERS ----------\n");
        while (en.hasMoreElements()) {
            String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "=" + request.getHeader(name) + "\n");
        }
        sb.append("-------- ATTRIBUTES ----------\n");
        en = request.getAttributeNames();
        while (en.hasMoreElements()) {
            String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "=" + ArrayUtils.toString(request.getAttribute(name)) + "\n");
        }
        sb.append("-------- PARAMETERS ----------\n");
        en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String name = BeanHelper.asString(en.nextElement());
            // getParameter returns only the first value, so the other values of a multi-valued
            // parameter are not listed.
            sb.append(name + "=" + ArrayUtils.toString(request.getParameter(name)) + "\n");
        }
        return sb.toString();
    }

    /**
     * Only a Boolean.TRUE attribute selects the stateless path; a String "true" does not. The
     * thread-local is set but not cleared here.
     */
    public Map locateSessionContext(HttpServletRequest request) throws RTXException {
        RTXManager rtx = getManager();
        Map sessionContext = null;
        if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.rtx.STATELESS_REQUEST"))) {
            sessionContext = locateStatelessSessionContext(request, rtx);
        } else {
            sessionContext = locateStatefulSessionContext(request, rtx);
        }
        ThreadLocalContext.setSessionContext(sessionContext);
        return sessionContext;
    }

    /**
     * Creates the session-scoped context on first use, then publishes both the context and the
     * session id to the thread.
     */
    public Map locateSessionContext(HttpSession session) throws RTXException {
        Map sessionContext = (Map) session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");

        if (sessionContext == null) {
            sessionContext = ContextFactory.createNewSessionContext();
            session.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
        }
        ThreadLocalContext.setSessionContext(sessionContext);
        ThreadLocalContext.setSessionId(session.getId());
        return sessionContext;
    }

    /**
     * The context lives only in a request attribute, so it is discarded when the request ends and
     * is shared only by calls within that request.
     */
    private Map locateStatelessSessionContext(HttpServletRequest request, RTXManager rtx) {
        Map sessionContext = (Map) request.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
        if (sessionContext == null) {
            sessionContext = ContextFactory.createNewSessionContext();
            request.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
        }
        return sessionContext;
    }

    /**
     * Order matters: pick the per-window or plain context, bind it to the enterprise session, and
     * only then copy state into the context that results.
     */
    private Map locateStatefulSessionContext(HttpServletRequest request, RTXManager rtx) throws RTXException {
        HttpSession session = request.getSession();
        // request.getSession() creates an HTTP session if none exists, so stateful handling always
        // has a session id to publish.
        ThreadLocalContext.setSessionId(session.getId());
        Map sessionContext = null;

        Map sessionContextToCopy = null;
        MultiSession multiSession = null;
        if (rtx.getModelService().getLinkPreservedParameters().contains("msid")) {
            multiSession = locateMultiSession(request, session, rtx);
            Pair sessionPair = multiSession.getSession(this, request, rtx);
            sessionContext = (Map) sessionPair.first;
            sessionContextToCopy = (Map) sessionPair.second;
            // The current window's context becomes the session's SESSION_CONTEXT, so the
            // session-based lookup returns it for the remainder of the request.
            session.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
        } else {
            sessionContext = locateSessionContext(session);
        }

        RTXSessionManager sessionManager = rtx.getApplication().getSessionManager();
        if (sessionManager != null) {
            // The enterprise session id is taken from the cookie first; if that lookup fails, the
            // id remembered in the context itself is tried.
            String appSessionId = CookiesHelper.getApplicationSessionId(request, rtx);
            RTXSession rtxSession = !StringUtils.isBlank(appSessionId) ? sessionManager.lookupSession(appSessionId)
                    : null;
            if (rtxSession == null) {
                appSessionId = BeanHelper.asString(sessionContext.get("com.cyderex.rtx.session.APP_SESSION_ID"));
                rtxSession = !StringUtils.isBlank(appSessionId) ? sessionManager.lookupSession(appSessionId) : null;
            }
            // Binding happens when no enterprise session is found, in which case a new one is
            // created, or when the found session is not bound to this context.
            if (rtxSession == null || !rtxSession.isBound(sessionContext)) {
                if (rtxSession == null) {
                    rtxSession = sessionManager.createNewSession();
                }
                if (SESSION_LOG.isDebugEnabled()) {
                    String model = rtx.getApplication().getModelName(rtx.getModelService().getModelId());
                    SESSION_LOG.debug("[" + model + "] Binding HTTP session '" + session.getId()
                            + "' to enterprise session " + rtxSession.getId());
                }
                // bind returns the map to use from then on, so that map must replace the old one
                // in the MultiSession, in the HTTP session and as the method's result.
                sessionContext = rtxSession.bind(sessionContext);
                if (multiSession != null) {
                    multiSession.onEnterpriseBound(sessionContext);
                }
                session.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
                request.setAttribute("com.cyderex.rtx.session.APP_SESSION_ID", rtxSession.getId());
            }
        }

        // sourceSessionContext is non-null only for a newSession request, so copying happens just
        // when a new window is opened from an existing one.
        if (sessionContextToCopy != null) {
            copySessionContext(sessionContext, sessionContextToCopy, rtx);
        }
        return sessionContext;
    }

    /**
     * Without a multiSessionHandler property nothing is copied and the new window starts with an
     * empty context. With one, the named class is instantiated on every call.
     */
    private void copySessionContext(Map sessionContext, Map sessionContextToCopy, RTXManager rtx) throws RTXException {
        String clazz = rtx.getConfiguration().getStringProperty("multiSessionHandler", null);
        if (clazz != null) {
            Object handler = null;
            try {
                handler = ClassUtils.getClass(clazz).newInstance();
            } catch (Throwable e) {
                throw new RTXException(
                        "Unable to instantiate the multi-session handler '" + clazz + "'", e);
            }
            if (!(handler instanceof RTXMultiSessionHandler)) {
                throw new RTXException("Class " + clazz + " does not implement interface "
                        + RTXMultiSessionHandler.class.getName());
            }
            ((RTXMultiSessionHandler) handler).initialize(sessionContext, sessionContextToCopy, rtx);
        }
    }

    /**
     * The unsynchronized read keeps the common path cheap; the re-check inside the session lock
     * makes sure only one MultiSession is stored when the first requests race.
     */
    private MultiSession locateMultiSession(HttpServletRequest request, HttpSession session, RTXManager rtx)
            throws RTXException {
        MultiSession multiSession = (MultiSession) session.getAttribute("com.cyderex.rtx.MULTI_SESSION");
        if (multiSession == null) {
            synchronized (session) {
                multiSession = (MultiSession) session.getAttribute("com.cyderex.rtx.MULTI_SESSION");
                if (multiSession == null) {
                    multiSession = new MultiSession();
                    session.setAttribute("com.cyderex.rtx.MULTI_SESSION", multiSession);
                }
            }
        }
        return multiSession;
    }

    /**
     * Removes the current model's listener from the enterprise session before unbinding the
     * context; nothing happens if there is no session manager or no session with the stored id.
     */
    private void unbind(Map sessionContext, RTXManager rtx) throws RTXException {
        RTXSessionManager sessionManager = rtx.getApplication().getSessionManager();
        if (sessionManager != null) {
            String wrSessionId = BeanHelper.asString(sessionContext.get("com.cyderex.rtx.session.APP_SESSION_ID"));
            RTXSession rtxSession = sessionManager.getSession(wrSessionId);
            if (rtxSession != null) {
                rtxSession.removeModelListener(rtx.getModelService().getModelId());
                rtxSession.unbind(sessionContext);
            }
        }
    }

    /**
     * Holds one session context per msid inside a single HTTP session, so separate browser windows
     * keep separate state. It is static, so a session that holds it can be stored without this
     * helper.
     */
    public static final class MultiSession implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Records, per msid, the time of the latest getSession call for that id.
         */
        private final Map multiSessionsLastModified = MapUtils.synchronizedMap(new HashMap()); // String=>Long
        /**
         * Maps each msid to its session context. A HashMap accepts a null key, so requests without
         * an msid when msidAlways is "false" all share the entry under null.
         */
        private final Map multiSessions = MapUtils.synchronizedMap(new HashMap()); // String=>Map

        public MultiSession() {
        }

        /**
         * Returns a Pair of the context for the chosen msid and, for new-window requests, the
         * context of the window that was left.
         */
        public synchronized Pair getSession(HttpRequestHelper requestHelper, HttpServletRequest request, RTXManager rtx) throws RTXException {
            // The newSession.consumed marker makes the flag count once per request, so a later
            // call in the same request reuses the id instead of creating another.
            boolean newSession = "true"
                    .equals(requestHelper.getRequestAttributeOrParameter(request, "newSession"))
                    && !Boolean.TRUE.equals(request.getAttribute("newSession.consumed"));
            long currentMillis = System.currentTimeMillis();
            if (newSession) {
                request.setAttribute("newSession.consumed", Boolean.TRUE);
            }

            String currentMultiSessionId = StringUtils
                    .defaultIfEmpty(requestHelper.getRequestAttributeOrParameter(request, "msid"), null);
            String multiSessionId = null;
            if (newSession) {
                // New ids are the current milliseconds in base 21, upper-cased; for example 20
                // becomes "K" and 441 becomes "100".
                multiSessionId = Long.toString(currentMillis, 21).toUpperCase(Locale.US);
            } else if (currentMultiSessionId == null
                    && !"false".equals(rtx.getModelService().getProjectProperty("msidAlways"))) {
                multiSessionId = Long.toString(currentMillis, 21).toUpperCase(Locale.US);
            } else {
                multiSessionId = currentMultiSessionId;
            }
            // Because the attribute is read before the parameter, later lookups of msid in this
            // request see the chosen id.
            request.setAttribute("msid", multiSessionId);
            multiSessionsLastModified.put(multiSessionId, new Long(currentMillis));

            Map sessionContext = (Map) multiSessions.get(multiSessionId);
            if (sessionContext == null) {
                sessionContext = ContextFactory.createNewSessionContext();
                multiSessions.put(multiSessionId, sessionContext);
                // The context records its own msid, which onEnterpriseBound later uses as the key.
                sessionContext.put("msid", multiSessionId);
            }

            Map sourceSessionContext = null;
            if (newSession) {
                // This is the context of the msid the request arrived with; it is null when that
                // id has no context yet.
                sourceSessionContext = (Map) multiSessions.get(currentMultiSessionId);
            }

            return new Pair(sessionContext, sourceSessionContext);
        }

        /**
         * Replaces the map for this window with the bound one, which requires that the bound map
         * still carries the "msid" entry.
         */
        public synchronized void onEnterpriseBound(Map sessionContext) {
            multiSessions.put(sessionContext.get("msid"), sessionContext);
        }

        /**
         * Returns the distinct contexts that were held, as a snapshot taken before both maps are
         * emptied.
         */
        public synchronized Set purgeSessions() {
            Set temp = new HashSet(multiSessions.values());
            multiSessions.clear();
            multiSessionsLastModified.clear();
            return temp;
        }
    }
}
