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
        for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
            ExampleServer.Client client = new ExampleServer.Client();
            ExampleServer.Response response = client.send(method, "/nosuch.do", "text/plain", new byte[0]);
            // The exception handler opens the session; the error JSP, as any JSP, answers GET and POST only.
            assertTrue(method, client.cookies.containsKey("JSESSIONID"));
            if (method.equals("GET") || method.equals("POST")) {
                assertTrue(method, response.body.contains("No runtime service found for the requested path 'nosuch'"));
            } else {
                assertEquals(method, 405, response.status);
            }
        }
    }

    @Test
    public void aModelElementWithoutActionIsAnInvalidApplicationPath() throws Exception {
        ExampleServer.Response response = new ExampleServer.Client().get("/unit1.do");
        assertEquals(200, response.status);
        assertTrue(response.body.contains("No action config found for the specified url."));
    }
}
