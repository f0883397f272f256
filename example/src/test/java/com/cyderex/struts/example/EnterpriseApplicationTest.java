/*
 * Runs copies of the example whose model is rewritten to make them modules of the enterprise
 * application demo. It then checks that login and language live in an application session shared
 * through the APPSESSIONID cookie. One test uses a single root module and two browsers. The other
 * mounts a sub-model, shop, beside the root on one server and checks that it shares the session,
 * the links and the bundle update.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.struts.util.MessageResources;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** J31 application session, J32 sub-model module: copies of the example as modules of the enterprise application "demo". */
public class EnterpriseApplicationTest {

    /**
     * This is the exact attribute text of the example's model element. Each copy replaces it
     * whole, so it must match the descriptor character for character.
     */
    private static final String EXAMPLE =
        "id=\"ex\" urlFragments=\"true\" name=\"example\" application=\"demo\" subModel=\"false\" enterpriseApplication=\"false\"";
    private static final String ROOT = EXAMPLE.replace("enterpriseApplication=\"false\"", "enterpriseApplication=\"true\"");
    private static final String SHOP =
        "id=\"shop\" urlFragments=\"true\" name=\"shop\" application=\"demo\" subModel=\"true\" enterpriseApplication=\"true\"";

    /** A browser that comes with nothing but the application-session cookie. */
    private static ExampleServer.Client withApplicationSession(String server, String appSessionId) {
        // No JSESSIONID is given, so anything the server knows about the user must come through
        // the application session.
        ExampleServer.Client client = new ExampleServer.Client(server);
        client.cookies.put("APPSESSIONID", appSessionId);
        return client;
    }

    @Test
    public void httpSessionsShareTheApplicationSessionUntilLogout() throws Exception {
        WebAppContext webApp = ExampleServer.launch(ExampleServer.copyWithModel(EXAMPLE, ROOT));
        try {
            String server = ExampleServer.baseUrl(webApp.getServer());
            ExampleServer.Client first = new ExampleServer.Client(server);
            ExampleServer.Response home = first.page("/home.do?LanguageISOCtxParam=it", "example page: page1");
            // The cookie is scoped to /demo, so browsers send it to every module under that path.
            assertTrue(SessionControlTest.setCookie(home, "APPSESSIONID").contains("Path=/demo"));
            LoginTest.login(first, "secret", LoginTest.lastURL(first), "");
            String appSessionId = first.cookies.get("APPSESSIONID");

            // A new HTTP session sees the language and the user set by the first browser.
            ExampleServer.Client second = withApplicationSession(server, appSessionId);
            assertEquals("it", second.page("/home.do", "example page: page1").text("language"));
            assertEquals("ann_lee", second.page("/private.do", "example page: page7").text("user"));
            // Ending the second HTTP session does not end the first browser's login.
            second.get("/session.jsp?end=true");
            assertEquals("ann_lee", first.page("/private.do", "example page: page7").text("user"));

            // Logout ends the application session itself: the same id now leads to the login page.
            assertEquals(302, first.get("/logout.do").status);
            String again = withApplicationSession(server, appSessionId).page("/private.do", "example page: login").body;
            assertTrue(again.contains("example page: login"));
        } finally {
            ExampleServer.stop(webApp);
        }
    }

    @Test
    public void aSubModelJoinsItsRootModulesApplication() throws Exception {
        String shopCopy = ExampleServer.copyWithModel(EXAMPLE, SHOP);
        File shopModel = new File(shopCopy, "WEB-INF/descr/_model.descr");
        // The shop copy's Intranet site view gets home page page8 instead of page7, so its home
        // differs from the root's.
        FileUtils.writeStringToFile(shopModel, FileUtils.readFileToString(shopModel, StandardCharsets.UTF_8)
            .replace("name=\"Intranet\" homePage=\"page7\"", "name=\"Intranet\" homePage=\"page8\""), StandardCharsets.UTF_8);
        // Both copies run on one server, and the root is started first.
        WebAppContext[] webApps = ExampleServer.launchAll(ExampleServer.copyWithModel(EXAMPLE, ROOT), ExampleServer.CONTEXT_PATH,
            shopCopy, "/demo/shop");
        try {
            String server = ExampleServer.baseUrl(webApps[0].getServer());
            ExampleServer.Client root = new ExampleServer.Client(server);
            LoginTest.login(root, "secret", LoginTest.lastURL(root), "");
            // The expire page links the home of the fallback site view in the model that the fallback names.
            assertTrue(root.page("/home.do?sctx=gone&fllbck=shop.sv5", "example page: expire").body
                .contains("id=\"home\" href=\"/demo/shop/portal.do\""));

            // The shop module accepts the root's application session without a login of its own.
            ExampleServer.Client shop = withApplicationSession(server, root.cookies.get("APPSESSIONID"));
            assertEquals("ann_lee", shop.page("/demo/shop/private.do", "example page: page7").text("user"));
            String links = shop.page("/demo/shop/links.do?text=hello&code=2", "example page: page10").body;
            assertTrue(links, links.contains("id=\"product\" href=\"/demo/shop/-/product"));

            // The admin login happens in shop's own HTTP session. updateBundle then changes the
            // bundle seen in shop's servlet context.
            shop.post("/demo/shop/admin.do", "userName=admin&password=secret");
            assertEquals(302, shop.post("/demo/shop/admin.do", "button%3AupdateBundle=Update").status);
            MessageResources messages = (MessageResources) webApps[1].getServletContext().getAttribute("org.apache.struts.action.MESSAGE");
            assertEquals("Benvenuto", messages.getMessage(Locale.ITALIAN, "welcome"));
        } finally {
            // Stopping the first context stops the shared server, and stop deletes every copy that
            // server runs, shop's included.
            ExampleServer.stop(webApps[0]);
        }
    }
}
