/*
 * Checks what the plug-in leaves in the servlet context once the example has started: the RTX
 * manager, its application, URL and encoding settings, ports, request helper and message
 * resources. The message resources must be the same object as the localization bundle. The last
 * test launches a copy with other ports and checks that stopping it stops the application module.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.DefaultApplicationInstanceProvider;
import com.cyderex.struts.DefaultHttpRequestHelper;

import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.codec.net.URLCodec;
import org.apache.struts.util.MessageResources;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** J1 boot, J23 messages: what the plug-in publishes when the example starts. */
public class BootTest {

    @Test
    public void bootPublishesTheRuntimeAndTheWebSettings() throws Exception {
        ServletContext sc = ExampleServer.start().getServletContext();
        RTXManager rtx = (RTXManager) sc.getAttribute("com.cyderex.struts.RTX");
        // assertSame, not equals: the published application must be the manager's own instance.
        assertSame(rtx.getApplication(), sc.getAttribute("com.cyderex.struts.APPLICATION"));
        assertEquals(".do", sc.getAttribute("com.cyderex.struts.URL_EXT_KEY"));
        assertEquals("UTF-8", sc.getAttribute("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING"));
        assertEquals("ISO-8859-1", sc.getAttribute("com.cyderex.struts.DEFAULT_SERVER_ENCODING"));
        assertEquals("UTF-8", ((URLCodec) sc.getAttribute("com.cyderex.struts.URL_CODEC")).getDefaultCharset());
        assertEquals(8080, sc.getAttribute("com.cyderex.struts.HTTP_PORT"));
        assertEquals(8443, sc.getAttribute("com.cyderex.struts.HTTPS_PORT"));
        assertTrue(sc.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER") instanceof DefaultHttpRequestHelper);
        // Struts and the runtime share one bundle object, so a change made through either one is
        // seen by both.
        assertSame(sc.getAttribute("org.apache.struts.action.MESSAGE"),
            rtx.getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE"));
    }

    @Test
    public void messagesResolveTypePatternsThroughTheLocalizationService() throws Exception {
        MessageResources messages = (MessageResources) ExampleServer.start().getServletContext()
            .getAttribute("org.apache.struts.action.MESSAGE");
        // The same key gives a different date pattern for each locale.
        assertEquals("dd/MM/yyyy", messages.getMessage(Locale.ITALIAN, "validation.pattern.date"));
        assertEquals("MM/dd/yyyy", messages.getMessage(Locale.ENGLISH, "validation.pattern.date"));
        assertEquals("Login failed", messages.getMessage(Locale.ENGLISH, "login.failed"));
    }

    /** A copy of the example whose model sets httpPort 8081 and no httpsPort; stopping it stops the module. */
    @Test
    public void modelPropertiesChangeWhatIsPublishedAndStopNotifiesTheApplication() throws Exception {
        // Both port attributes are replaced by httpPort 8081 alone, so the published HTTPS port
        // falls back to 443.
        WebAppContext webApp = ExampleServer.launchWithModel("httpPort=\"8080\" httpsPort=\"8443\"", "httpPort=\"8081\"");
        ServletContext sc = webApp.getServletContext();
        // It is captured before stop, so its state can still be read after the server has gone.
        DefaultApplicationInstanceProvider application =
            (DefaultApplicationInstanceProvider) sc.getAttribute("com.cyderex.struts.APPLICATION");
        try {
            assertEquals(8081, sc.getAttribute("com.cyderex.struts.HTTP_PORT"));
            assertEquals(443, sc.getAttribute("com.cyderex.struts.HTTPS_PORT"));
            // Module ex is started while the copy runs.
            assertTrue(application.isStarted("ex"));
        } finally {
            ExampleServer.stop(webApp);
        }
        assertFalse(application.isStarted("ex"));
    }
}
