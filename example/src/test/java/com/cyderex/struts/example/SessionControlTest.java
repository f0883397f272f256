/*
 * Tests logout, session clearing and the change of session id at login against the running
 * example, using LoginTest's helpers to log ann_lee in. jobRuns reads the record the runtime's
 * application context keeps under a job id, which lists the session ids the openSession and
 * closeSession jobs ran for. sessionId and setCookie are helpers shared with other tests; PageTest
 * uses sessionId to look up the HTTP session.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** J28 log out, J29 clear the session, J30 new session id at login: the example's operations op6 and op7. */
public class SessionControlTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    /** The session ids for which the session job ran, as the runtime records them. */
    private static String jobRuns(String jobId) throws Exception {
        // String.valueOf turns a missing entry into the text null instead of throwing, so a check
        // for a session id in it simply fails.
        return String.valueOf(((RTXManager) ExampleServer.start().getServletContext()
            .getAttribute("com.cyderex.struts.RTX")).getApplicationContext().get(jobId));
    }

    /** The HTTP session id of a JSESSIONID cookie value, without its node suffix. */
    static String sessionId(String cookie) {
        // Example: abc123.node0 gives abc123; a value without a dot comes back unchanged.
        return cookie.split("\\.")[0];
    }

    static String setCookie(ExampleServer.Response response, String name) {
        // Returns the first whole Set-Cookie header whose text starts with name=, attributes
        // included, or null when none matches.
        for (String cookie : response.headers.get("Set-Cookie")) {
            if (cookie.startsWith(name + "=")) return cookie;
        }
        return null;
    }

    @Test
    public void logoutEndsTheSessionAndExpiresTheRememberedCredentials() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        LoginTest.login(client, "secret", LoginTest.lastURL(client), "&rememberCredentials=true");
        String session = client.cookies.get("JSESSIONID");

        ExampleServer.Response answer = client.get("/logout.do");
        assertEquals(302, answer.status);
        assertTrue(answer.header("Location"), answer.header("Location").endsWith("/demo/example/home.do"));
        // Max-Age=0 tells the browser to delete the remembered-credentials cookie.
        assertTrue(setCookie(answer, "WRCredentials").contains("Max-Age=0"));
        assertTrue(jobRuns("closeSession").contains("closeSession[" + sessionId(session) + "]"));

        // Sending the old session id from a new client shows the login page, so the session really
        // ended.
        ExampleServer.Client oldSession = new ExampleServer.Client();
        oldSession.cookies.put("JSESSIONID", session);
        assertTrue(oldSession.page("/private.do", "example page: login").body.contains("example page: login"));
        // The client dropped the expired credentials cookie, so its next protected request also
        // shows the login page.
        assertNull(client.cookies.get("WRCredentials"));
        assertTrue(client.page("/private.do", "example page: login").body.contains("example page: login"));
    }

    @Test
    public void clearingTheSessionEmptiesTheFormAndKeepsTheUserForTheBrowserSession() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        LoginTest.login(client, "secret", LoginTest.lastURL(client), "&rememberCredentials=true");
        ExampleServer.Response page = client.page("/order.do", "example page: page4");
        // Posts page4's form with quantity 7; the form shown again must keep that value before the
        // session is cleared.
        String[] fields = FormTest.form(page, "customer", "", "quantity", "7");
        assertTrue(FormTest.post(client, fields, "page4", ExampleServer.baseUrl()).body.contains("name=\"quantity\" value=\"7\""));

        ExampleServer.Response cleared = client.get("/clear.do");
        String cookie = setCookie(cleared, "WRCredentials");
        // The credentials cookie is sent again with neither Max-Age nor Expires, so it lasts for
        // the browser session only.
        assertFalse(cookie, cookie.contains("Max-Age") || cookie.contains("Expires"));
        assertTrue(client.page(cleared.header("Location"), "example page: page4").body.contains("name=\"quantity\" value=\"\""));
        assertEquals("ann_lee", client.page("/private.do", "example page: page7").text("user"));
    }

    @Test
    public void loginMovesTheSessionToANewIdThatKeepsWhatTheSessionHeld() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String lastURL = LoginTest.lastURL(client);
        // Takes the msid value from the return URL, so the page below sets its language in the
        // same window context that the login will return to.
        String msid = lastURL.replaceAll(".*msid=([^&]*).*", "$1");
        client.page("/home.do?msid=" + msid + "&LanguageISOCtxParam=it", "example page: page1");
        String before = sessionId(client.cookies.get("JSESSIONID"));

        LoginTest.login(client, "secret", lastURL, "");
        String after = sessionId(client.cookies.get("JSESSIONID"));
        // Login moves the session to a new id, but the window's language it and the logged-in user
        // stay with it.
        assertNotEquals(before, after);
        assertEquals("it", client.page("/home.do?msid=" + msid, "example page: page1").text("language"));
        assertEquals("ann_lee", client.page("/" + lastURL, "example page: page7").text("user"));
        // Moving the session counts as neither a start nor an end: openSession did not run for the
        // new id, and closeSession did not run for the old one.
        assertFalse(jobRuns("openSession").contains("[" + after + "]"));
        assertFalse(jobRuns("closeSession").contains("[" + before + "]"));
    }
}
