/*
 * Posts to the example's operation actions and follows their redirects. op1 chains to a page
 * showing the stored note and its upper-cased form, or to an error path when there is no note. op3
 * redirects to an external search URL, and op4 jumps to another site view through wr_redirect.do
 * with a one-time orig parameter. A direct POST to rest.jsp checks the fault document in both XML
 * and JSON. Each test uses its own client, so cookies and sessions stay apart.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J6 operation chain, J11 REST fault, J12 jump to another site view: the example's operations op1-op5. */
public class OperationTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    @Test
    public void aChainRunsToItsSuccessOrErrorTargetAndARedirectResultSendsTheBrowserThere() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        ExampleServer.Response chain = client.post("/operation_op1.do", "note=hello");
        assertEquals(302, chain.status);
        ExampleServer.Response page = client.page(chain.header("Location"), "example page: page13");
        assertEquals("hello", page.text("stored"));
        assertEquals("HELLO", page.text("shout"));

        // With no note parameter the chain takes its error target, a path under -/nonote.
        String error = client.post("/operation_op1.do", "").header("Location");
        assertTrue(error, error.contains("/demo/example/-/nonote?"));
        // The q value struts%201.3 is decoded and written into the external URL form-encoded, as
        // struts+1.3.
        assertEquals("http://www.example.org/search?q=struts+1.3",
            client.post("/operation_op3.do", "q=struts%201.3").header("Location"));
    }

    @Test
    public void aFailingRestCallAnswersTheFaultDocument() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        // %7Bbad decodes to {bad, a body that can't be read, which gives status 400 and an XML
        // fault naming the cause.
        ExampleServer.Response unreadable = client.post("/rest.jsp", "body=%7Bbad");
        assertEquals(400, unreadable.status);
        assertTrue(unreadable.header("Content-Type").startsWith("text/xml"));
        assertTrue(unreadable.body, unreadable.body.contains(
            "<cause exception=\"com.cyderex.rtx.RTXException\">Unable to execute the REST operation</cause>"));

        // With no body and wsErrorResponseContentType=json, the same failure answers 500 with a
        // JSON error whose detail is empty.
        ExampleServer.Response missing = client.post("/rest.jsp", "wsErrorResponseContentType=json");
        assertEquals(500, missing.status);
        assertEquals("{\"error\":{\"message\":\"Unable to execute the REST operation\",\"detail\":\"\"}}", missing.body);
    }

    @Test
    public void aJumpLandsOnTheOtherSiteViewsHomePageWithTheCarriedNoteOnce() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String jump = client.post("/operation_op4.do", "note=see%20you").header("Location");
        assertTrue(jump, jump.contains("/demo/example/wr_redirect.do") && jump.contains("?orig="));
        ExampleServer.Response landing = client.get(jump);
        assertEquals(302, landing.status);
        assertEquals("see you", client.page(landing.header("Location"), "example page: page15").text("note"));
        // Requesting the same jump URL a second time is refused, so its orig parameter is good for
        // one use only.
        assertTrue(client.get(jump).body.contains("Invalid redirect 'orig' parameter"));
    }
}
