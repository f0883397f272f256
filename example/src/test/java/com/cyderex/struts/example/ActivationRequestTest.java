/*
 * Checks that GET /activation on the shared example server answers 200 with an attachment named
 * activation-request.cyderex. The body is a pipe-separated line of eight fields, compared against
 * the local host address, the server's port, the context path and counts of elements in the model
 * descriptor read with dom4j.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/** J14: the activation request is a download computed from the running application. */
public class ActivationRequestTest {

    @Test
    public void getDownloadsTheRequestOfThisHostPortPathAndModel() throws Exception {
        ExampleServer.start();
        ExampleServer.Response response = new ExampleServer.Client().get("/activation");
        assertEquals(200, response.status);
        assertEquals("attachment; filename=\"activation-request.cyderex\"", response.header("Content-disposition"));
        Document model = new SAXReader().read(new File("src/main/webapp/WEB-INF/descr/_model.descr"));
        // The backslashes are needed because split takes a regex, and a bare | would match the
        // empty string everywhere.
        String[] fields = response.body.split("\\|");
        assertEquals(8, fields.length);
        assertEquals(InetAddress.getLocalHost().getHostAddress(), fields[0]);
        assertEquals(String.valueOf(new URL(ExampleServer.baseUrl()).getPort()), fields[1]);
        assertEquals("/demo/example", fields[2]);
        assertEquals(String.valueOf(model.selectNodes("//unit").size()), fields[3]);
        assertEquals(String.valueOf(model.selectNodes("//page").size()), fields[4]);
        assertEquals(String.valueOf(model.selectNodes("//user").size()), fields[6]);
        // The last field must be all digits and below 0x10000, so at most 65535.
        assertTrue(fields[7].matches("\\d+") && Integer.parseInt(fields[7]) < 0x10000);
    }
}
