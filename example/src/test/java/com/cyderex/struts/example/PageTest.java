/*
 * Exercises page selection and display in the running example. Pages are selected by page id, home
 * URL, site view and area. Signed page URLs are built the way the runtime builds them. The tests
 * also cover the AJAX view, refusal of secure pages over HTTP, per-window session contexts keyed
 * by msid, and UTF-8 form decoding. The servlet context captured at class start gives access to
 * the runtime manager stored under com.cyderex.struts.RTX, which signedUrl uses to sign URLs.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.struts.Actions;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3 select, J4 show a page, J26 per-window state, and J2's decoding of a form in UTF-8. */
public class PageTest {

    /**
     * Set once by start and read by signedUrl to reach the runtime manager.
     */
    private static ServletContext servletContext;

    @BeforeClass
    public static void start() throws Exception {
        servletContext = ExampleServer.start().getServletContext();
    }

    @Test
    public void pagesAreSelectedByIdUrlNameSiteViewAndArea() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        assertTrue(client.page("/page1.do", "example page: page1").body.contains("example page: page1"));
        // home.do with cbck=ck1 shows the home page, page1, and also sets the cookie ck1 to done.
        assertTrue(client.page("/home.do?cbck=ck1", "example page: page1").body.contains("example page: page1"));
        assertEquals("done", client.cookies.get("ck1"));
        assertTrue(client.page("/sv1.do", "example page: page1").body.contains("example page: page1"));
        assertTrue(client.page("/area1.do", "example page: page2").body.contains("example page: page2"));
        assertTrue(client.get("/nosuch.do").body.contains("'nosuch'"));
    }

    /** A URL of page2 carrying code=1, signed as the page's own URLs are. */
    private static String signedUrl(String code) throws Exception {
        // Signs with the model's navigation digest signer over page2's parameter names, so the
        // built product.do?code=... carries a CRC that matches that code value.
        RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
        UriBuilder builder = Requests.newUriBuilder(servletContext);
        builder.setSigner(new DefaultUriSigner(rtx.getModelService().getNavigationSecurityConfig().getDigestSigner(), false));
        builder.setSignedParameters(Actions.getParameterNames("page2", null, rtx));
        builder.setPath("product.do");
        builder.addParameter("code", code);
        return "/" + builder.build();
    }

    @Test
    public void aPageIsComputedWithItsSignedParameterAndATamperedOneIsRefused() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        ExampleServer.Response page = client.page(signedUrl("1"), "example page: page2");
        assertEquals("Apple", page.text("unit"));
        String lastURL = page.text("lastURL");
        assertTrue(lastURL, lastURL.startsWith("product.do?") && lastURL.contains("code=1") && lastURL.contains("CRC="));
        // The lastURL the page writes is itself signed, and requesting it shows the same unit
        // again.
        assertEquals("Apple", client.page("/" + lastURL, "example page: page2").text("unit"));

        // Changing code after signing keeps the CRC of code=1, so the server refuses the URL with
        // 403.
        ExampleServer.Response tampered = client.get(signedUrl("1").replace("code=1", "code=2"));
        assertEquals(403, tampered.status);
        assertTrue(tampered.body.contains("the signature parameter (CRC) is wrong"));
    }

    @Test
    public void ajaxRequestsGetTheAjaxViewAndSecurePagesNeedHttps() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        ExampleServer.Response ajax = client.page("/page_page1.do?ajax=true&text=hi", "ajax-response");
        assertTrue(ajax.body, ajax.body.contains("class=\"ajax-response\" data-url=\"" + ExampleServer.baseUrl() + "/demo/example/-/home?"));
        ExampleServer.Response secure = client.get("/page3.do");
        assertTrue(secure.body.contains("Unable to access the secure page 'page3' with an unsecure HTTP request"));
    }

    @Test
    public void eachWindowKeepsItsOwnSessionContext() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        // Window A sets language it. Window B, in the same HTTP session, has no language, and A
        // still has it, so context state is kept per msid.
        assertEquals("it", client.page("/home.do?msid=A&LanguageISOCtxParam=it", "page1").text("language"));
        assertEquals("", client.page("/home.do?msid=B", "page1").text("language"));
        assertEquals("it", client.page("/home.do?msid=A", "page1").text("language"));
        // newSession=true replaces window A's context with one under a new msid and an empty
        // language.
        ExampleServer.Response fresh = client.page("/home.do?msid=A&newSession=true", "page1");
        assertNotEquals("A", fresh.text("msid"));
        assertEquals("", fresh.text("language"));
        // writeObject throws if anything reachable from the MULTI_SESSION attribute can't be
        // serialized, and that exception fails the test.
        HttpSession session = ExampleServer.start().getSessionHandler().getSession(SessionControlTest.sessionId(client.cookies.get("JSESSIONID")));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(session.getAttribute("com.cyderex.rtx.MULTI_SESSION"));
    }

    @Test
    public void formValuesAreDecodedInTheApplicationEncoding() throws Exception {
        // %C3%A9t%C3%A9 is the UTF-8 percent-encoding of the word été.
        ExampleServer.Response page = new ExampleServer.Client().post("/page_page1.do", "text=%C3%A9t%C3%A9");
        // If the first answer does not show page1, the POST is sent once more from a new client.
        if (!page.body.contains("page1")) page = new ExampleServer.Client().post("/page_page1.do", "text=%C3%A9t%C3%A9");
        assertEquals("\u00e9t\u00e9", page.text("unit"));
        // Ã would appear if the UTF-8 bytes had been decoded as ISO-8859-1.
        assertFalse(page.body.contains("\u00c3"));
    }
}
