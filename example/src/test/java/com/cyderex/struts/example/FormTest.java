/*
 * Exercises the order form of page4 against the shared example server and throwaway copies. Each
 * test rebuilds what a browser would submit from the hidden fields of the page just fetched, then
 * posts it url-encoded or as multipart. The tests check the redirect to page5 on success,
 * validation messages with kept values, refusal when the Referer is foreign or the CSRF token is
 * blank, and the upload size limit. Posts are retried once when neither a redirect nor the
 * expected marker came back.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5 submit a page form, J22 upload limit: the example's order form (page4) and its link to page5. */
public class FormTest {

    /**
     * All tests except the copy-based one use the shared server, started once here.
     */
    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    /** The hidden fields of the order form as a browser submits them with the given fields. */
    static String[] form(ExampleServer.Response page, String... fields) {
        // The caller's fields come first, then the three hidden inputs and the submit button, so
        // the CSRF token value always sits third from the end. For example, two given pairs make a
        // 12-entry array with the token at index 9.
        String[] all = new String[] { "lastURL", hidden(page, "lastURL"), "ln2", hidden(page, "ln2"),
            "CSRFToken", hidden(page, "CSRFToken"), "button:ln2", "Order" };
        String[] result = new String[all.length + fields.length];
        System.arraycopy(fields, 0, result, 0, fields.length);
        System.arraycopy(all, 0, result, fields.length, all.length);
        return result;
    }

    private static String hidden(ExampleServer.Response page, String name) {
        // Finds the name attribute, then the first value attribute after it. Adding 7 skips the
        // text value=" and the value ends at the next quote.
        int start = page.body.indexOf("value=\"", page.body.indexOf("name=\"" + name + "\"")) + 7;
        return page.body.substring(start, page.body.indexOf('"', start)).replace("&amp;", "&");
    }

    /**
     * Joins name/value pairs with & after UTF-8 URL encoding; for example, button:ln2 and Order
     * become button%3Aln2=Order.
     */
    private static String urlEncoded(String[] fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return body.toString();
    }

    /**
     * A post from a page of the given origin (HttpURLConnection does not send an Origin header,
     * so the Referer tells it); sent again once if the licence notice came instead of the page.
     */
    private static ExampleServer.Response submit(ExampleServer.Client client, String contentType, byte[] body,
        String marker, String origin) throws Exception {
        // Only the origin changes between tests; the path is the order page the form was served
        // from.
        String referer = origin + ExampleServer.CONTEXT_PATH + "/order.do";
        ExampleServer.Response response = client.send("POST", "/form_page4.do", contentType, body, "Referer", referer);
        // A 302 counts as success whatever the marker, since a redirect has no page body.
        return response.status == 302 || response.body.contains(marker) ? response
            : client.send("POST", "/form_page4.do", contentType, body, "Referer", referer);
    }

    static ExampleServer.Response post(ExampleServer.Client client, String[] fields, String marker, String origin)
        throws Exception {
        return submit(client, "application/x-www-form-urlencoded", urlEncoded(fields).getBytes(StandardCharsets.UTF_8),
            marker, origin);
    }

    @Test
    public void aFormIsSubmittedValidatedAndRefusedFromAnotherSite() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String origin = ExampleServer.baseUrl();
        ExampleServer.Response page = client.page("/order.do", "example page: page4");

        // A valid order redirects, and the Location is fetched as given, whether it is absolute or
        // a server path.
        ExampleServer.Response sent = post(client, form(page, "customer", "Bob", "quantity", "12"), "page5", origin);
        assertEquals(302, sent.status);
        ExampleServer.Response receipt = client.page(sent.header("Location"), "example page: page5");
        assertEquals("Bob", receipt.text("customer"));
        assertEquals("12", receipt.text("quantity"));

        // A blank customer returns page4 with its error, and the quantity typed stays in the
        // field.
        ExampleServer.Response empty = post(client, form(page, "customer", "", "quantity", "7"), "page4", origin);
        assertEquals("Customer is required", empty.text("customerError"));
        assertTrue(empty.body.contains("name=\"quantity\" value=\"7\""));
        ExampleServer.Response notANumber = post(client, form(page, "customer", "Ann", "quantity", "abc"), "page4", origin);
        assertEquals("Quantity must be a whole number", notANumber.text("quantityError"));
        assertTrue(notANumber.body.contains("name=\"customer\" value=\"Ann\""));

        String[] valid = form(page, "customer", "Bob", "quantity", "1");
        // These are the same valid fields, but the Referer names another site.
        ExampleServer.Response foreign = post(client, valid, "page5", "http://elsewhere.example");
        assertTrue(foreign.body.contains("Cross-site request forbidden"));
        valid[valid.length - 3] = ""; // the CSRFToken
        ExampleServer.Response noToken = post(client, valid, "page5", origin);
        assertTrue(noToken.body.contains("Cross-site request forbidden"));
    }

    /** Without URL fragments a failed form names its restore path itself: a private file is not it. */
    @Test
    public void aFailedFormComesBackOnItsPageWhateverRestorePathItNames() throws Exception {
        // Removing urlFragments from the model makes the form carry its own restore path, here
        // pointed at a private file. The failed post must still land back on page4.
        WebAppContext webApp = ExampleServer.launchWithModel("urlFragments=\"true\"", "");
        try {
            String server = ExampleServer.baseUrl(webApp.getServer());
            ExampleServer.Client client = new ExampleServer.Client(server);
            ExampleServer.Response page = client.page("/order.do", "example page: page4");
            ExampleServer.Response back = post(client,
                form(page, "customer", "", "quantity", "7", "restoreURL", "/WEB-INF/web.xml"), "page4", server);
            assertEquals("Customer is required", back.text("customerError"));
        } finally {
            ExampleServer.stop(webApp);
        }
    }

    /**
     * Writes each field as its own part, then a file part named attachment holding fileSize zero
     * bytes, and closes with the boundary followed by --.
     */
    private static byte[] multipart(String boundary, String[] fields, int fileSize) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"a.bin\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(new byte[fileSize]);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    @Test
    public void anUploadOverTheModelsLimitIsRefusedWithBothSizes() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        ExampleServer.Response page = client.page("/order.do", "example page: page4");
        String[] fields = form(page, "customer", "Bob", "quantity", "3");
        String type = "multipart/form-data; boundary=XyZ";

        // 2000 bytes is under the model's limit and redirects. 20000 is over it, and the page
        // names both the request size and the limit.
        ExampleServer.Response small = submit(client, type, multipart("XyZ", fields, 2000), "page5", ExampleServer.baseUrl());
        assertEquals(302, small.status);
        ExampleServer.Response big = submit(client, type, multipart("XyZ", fields, 20000), "exceeded", ExampleServer.baseUrl());
        assertTrue(big.body, big.body.contains("The maximum upload file size has been exceeded (request-size=20 KB, 10K)"));
    }
}
