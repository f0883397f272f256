/*
 * Drives the example's login flow over HTTP. A client first requests a protected page to get the
 * login page and its lastURL field, then posts credentials to the login action along with that
 * URL. The lastURL and login helpers are also called by SessionControlTest. Each test uses a fresh
 * client, whose cookie map carries its session. The tests cover wrong and right passwords, the
 * remembered-credentials cookie, the error page and 403 refusals, unknown sub-contexts, and
 * identities taken from request headers.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7 login, J8 denied access, J9 error page, J10 session expired, J24 single sign-on. */
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    /** The URL to return to, as the login page shown for the protected page gives it. */
    static String lastURL(ExampleServer.Client client) throws IOException {
        // Without a logged-in session the protected page shows the login page, whose lastURL
        // element holds the relative URL to return to. The next test checks that it starts with
        // private.do?.
        return client.page("/private.do", "example page: login").text("lastURL");
    }

    /**
     * Posts the login form for user ann_lee. lastURL is URL-encoded because it carries its own
     * query string. more is appended as given, so it must begin with & and already be encoded, as
     * in &rememberCredentials=true.
     */
    static ExampleServer.Response login(ExampleServer.Client client, String password, String lastURL, String more)
        throws IOException {
        return client.post("/login.do", "userName=ann_lee&password=" + password + "&lastURL="
            + URLEncoder.encode(lastURL, "UTF-8") + more);
    }

    @Test
    public void aWrongPasswordDoesNotLogInAndRememberedCredentialsLogInANewSession() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String lastURL = lastURL(client);
        // A wrong password answers the login page again, and requesting the return URL still shows
        // login, so no user was set in the session.
        assertTrue(login(client, "wrong", lastURL, "").body.contains("example page: login"));
        assertTrue(client.page("/" + lastURL, "example page: login").body.contains("example page: login"));

        ExampleServer.Response answer = login(client, "secret", lastURL, "&rememberCredentials=true");
        assertEquals("ann_lee", client.page(answer.header("Location"), "example page: page7").text("user"));
        String cookie = client.cookies.get("WRCredentials");
        // The cookie value is URL-decoded, Base64-decoded and read as ISO-8859-1; the user name
        // must not appear in that text.
        assertFalse(new String(Base64.getDecoder().decode(URLDecoder.decode(cookie, "ISO-8859-1")), "ISO-8859-1").contains("ann_lee"));

        // A new client holding only the credentials cookie and no JSESSIONID must get past the
        // login page, so the cookie by itself logs in a fresh session.
        ExampleServer.Client newSession = new ExampleServer.Client();
        newSession.cookies.put("WRCredentials", cookie);
        assertFalse(newSession.get("/private.do").body.contains("example page: login"));
        assertEquals("ann_lee", newSession.page("/private.do", "example page: page7").text("user"));
    }

    @Test
    public void aProtectedPageShowsTheLoginPageThatReturnsToIt() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String lastURL = lastURL(client);
        assertTrue(lastURL, lastURL.startsWith("private.do?"));
        ExampleServer.Response answer = login(client, "secret", lastURL, "");
        // A correct login answers 302 to the context path followed by the lastURL exactly as it
        // was posted.
        assertEquals(302, answer.status);
        assertTrue(answer.header("Location").endsWith("/demo/example/" + lastURL));
        assertEquals("staff", client.page(answer.header("Location"), "example page: page7").text("group"));
        // Without rememberCredentials the login sets no credentials cookie.
        assertNull(client.cookies.get("WRCredentials"));
    }

    @Test
    public void failuresShowTheErrorPageWithMessageAndHintsAndSecurityRefusalsAnswer403() throws Exception {
        ExampleServer.Response error = new ExampleServer.Client().get("/nosuch.do");
        assertEquals("No runtime service found for the requested path 'nosuch'", error.text("message"));
        assertTrue(error.body.contains("<li>Check the request URL</li>"));
        // page3 is a secure page and this is a plain HTTP request, so the refusal carries status
        // 403 and the message shown.
        ExampleServer.Response refused = new ExampleServer.Client().get("/page3.do");
        assertEquals(403, refused.status);
        assertEquals("Unable to access the secure page 'page3' with an unsecure HTTP request", refused.text("message"));
    }

    @Test
    public void anUnknownSubContextShowsTheExpirePageLinkingTheFallbackHome() throws Exception {
        // sctx names a sub-context that does not exist, so the expire page is shown. With
        // fllbck=ex.sv5 its home link is private.do; without fllbck it is home.do.
        ExampleServer.Response expired = new ExampleServer.Client().get("/home.do?sctx=gone&fllbck=ex.sv5");
        assertTrue(expired.body.contains("example page: expire"));
        assertTrue(expired.body.contains("id=\"home\" href=\"private.do\""));
        assertTrue(new ExampleServer.Client().get("/home.do?sctx=gone").body.contains("id=\"home\" href=\"home.do\""));
    }

    @Test
    public void theModelsCredentialsServicesLogInTheContainerAndProxyIdentities() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("ann_lee:realm-pw".getBytes(StandardCharsets.UTF_8));
        assertEquals("ann_lee", new ExampleServer.Client().page("/private.do", "example page: page7", "Authorization", basic).text("user"));
        basic = "Basic " + Base64.getEncoder().encodeToString("EXAMPLE\\dora:realm-pw".getBytes(StandardCharsets.UTF_8));
        assertEquals("dora", new ExampleServer.Client().page("/private.do", "example page: page7", "Authorization", basic).text("user"));
        // Osso-User-Dn gives a distinguished name whose cn value becomes the user. SM_USER gives
        // EXAMPLE\carl, and the user shown is the upper-cased name, CARL.
        assertEquals("dora", new ExampleServer.Client()
            .page("/portal.do", "example page: page8", "Osso-User-Dn", "cn=dora,ou=people,dc=example").text("user"));
        assertEquals("CARL", new ExampleServer.Client().page("/partner.do", "example page: page9", "SM_USER", "EXAMPLE\\carl").text("user"));
        // With none of these headers each of the three paths shows the login page, so the
        // identities above came only from the headers.
        for (String path : new String[] { "/private.do", "/portal.do", "/partner.do" }) {
            assertTrue(path, new ExampleServer.Client().page(path, "example page: login").body.contains("example page: login"));
        }
    }
}
