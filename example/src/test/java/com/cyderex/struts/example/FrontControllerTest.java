package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2: every *.do request runs the Struts chain with WRSelectAction and the runtime on the thread. */
public class FrontControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    @Test
    public void everyMethodReachesTheModelThroughTheChain() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
            ExampleServer.Response response = client.send(method, "/nosuch.do", "text/plain", new byte[0]);
            assertEquals(method, 500, response.status);
            // Jetty writes an error page for GET and POST only.
            if (method.equals("GET") || method.equals("POST")) {
                assertTrue(method, response.body.contains("No runtime service found for the requested path &apos;nosuch&apos;"));
            }
        }
    }

    @Test
    public void aModelElementWithoutActionIsAnInvalidApplicationPath() throws Exception {
        ExampleServer.Response response = new ExampleServer.Client().get("/unit1.do");
        assertEquals(500, response.status);
        assertTrue(response.body.contains("RTXException: Invalid application path &apos;/unit1&apos;"));
    }
}
