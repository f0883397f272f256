/*
 * Tests the remembered-credentials cookie round trip against a runtime built from an inline model
 * with two session parameters and a cookie storage provider. remember makes
 * CookiesHelper.updateCookies write the cookie into a response proxy that records addCookie.
 * readCookies then gets a fresh request carrying that cookie and must fill the session context
 * map. Requests, sessions and responses are dynamic proxies that answer only the calls the helper
 * makes and return null for all others.
 */
package com.cyderex.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.DefaultApplicationInstanceProvider;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The remembered-credentials cookie: written by updateCookies, read back by readCookies. */
public class CookiesHelperTest {

    /**
     * The two session parameters are the values the cookie stores, and the provider names the
     * cookie "RC".
     */
    private static final String MODEL = "<model id='m'><sessionParameter id='UserCtxParam'/><sessionParameter id='GroupCtxParam'/>"
        + "<serviceDataProvider id='userCredentials' type='CookieStorageProvider' cookieName='RC' encryptionKey='0123456789abcdef'/></model>";

    private final RTXManager rtx;

    public CookiesHelperTest() throws Exception {
        RuntimeConfiguration config = new RuntimeConfiguration("m", "m",
            path -> new ByteArrayInputStream(MODEL.getBytes("UTF-8")), ".");
        // The configuration must be configured before the runtime manager is built from it.
        config.configure();
        rtx = new DefaultApplicationInstanceProvider(config).getRuntimeManager();
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(CookiesHelperTest.class.getClassLoader(), new Class[] { type }, handler);
    }

    /** A request with its own attributes, the given cookies, and a session holding the given session context. */
    private static HttpServletRequest request(Map sessionContext, Cookie... cookies) {
        // Each request gets its own attribute map, so a flag set while reading one request is not
        // seen by the next.
        Map attributes = new HashMap();
        HttpSession session = (HttpSession) proxy(HttpSession.class,
            (p, m, a) -> "com.cyderex.struts.SESSION_CONTEXT".equals(a[0]) ? sessionContext : null);
        return (HttpServletRequest) proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": return attributes.put(a[0], a[1]);
            case "getCookies": return cookies;
            case "getSession": return session;
            case "getContextPath": return "/app";
            default: return null;
            }
        });
    }

    /** The cookie that remembering the given user and group writes. */
    private Cookie remember(String user, String group) throws Exception {
        Map sessionContext = new HashMap();
        sessionContext.put("UserCtxParam", user);
        sessionContext.put("GroupCtxParam", group);
        List added = new ArrayList();
        HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class,
            (p, m, a) -> "addCookie".equals(m.getName()) ? added.add(a[0]) : null);
        CookiesHelper.updateCookies(true, request(sessionContext), response, rtx);
        // Takes the first cookie added; the test needs updateCookies to add at least one.
        return (Cookie) added.get(0);
    }

    @Test
    public void aRememberedUserNameHoldingUnderscoresIsReadBack() throws Exception {
        // An underscore in the user and '=' in the group must survive writing and reading the
        // cookie.
        Cookie cookie = remember("ann_lee", "staff=all");
        Map sessionContext = new HashMap();
        CookiesHelper.readCookies(request(sessionContext, cookie), rtx);
        assertEquals("ann_lee", sessionContext.get("UserCtxParam"));
        assertEquals("staff=all", sessionContext.get("GroupCtxParam"));
    }

    @Test
    public void aGroupChangeReadFromTheCookieIsNoticed() throws Exception {
        Cookie cookie = remember("ann", "admin");
        Map sessionContext = new HashMap();
        sessionContext.put("UserCtxParam", "ann");
        sessionContext.put("GroupCtxParam", "staff");
        HttpServletRequest request = request(sessionContext, cookie);
        CookiesHelper.readCookies(request, rtx);
        assertEquals("admin", sessionContext.get("GroupCtxParam"));
        // The group held in the session differed from the cookie's, so the request is flagged as
        // changed by cookies.
        assertTrue(Boolean.TRUE.equals(request.getAttribute(CookiesHelper.USER_CHANGED_BY_COOKIES_KEY)));

        // The session context now already holds the cookie's group, so a second read changes
        // nothing and sets no flag.
        request = request(sessionContext, cookie);
        CookiesHelper.readCookies(request, rtx);
        assertNull(request.getAttribute(CookiesHelper.USER_CHANGED_BY_COOKIES_KEY));
    }
}
