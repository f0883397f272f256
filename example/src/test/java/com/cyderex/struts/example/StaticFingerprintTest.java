/*
 * Requests a static file under a fingerprinted /wr-static/ path and checks its content and an
 * Expires header about a year ahead. It also checks that WEB-INF can't be reached through that
 * path.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** J20: a fingerprinted path serves the file with an Expires header a year ahead. */
public class StaticFingerprintTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    @Test
    public void fingerprintedPathServesTheFileForAYear() throws Exception {
        ExampleServer.Response response = new ExampleServer.Client().get("/wr-static/Zk3x_9/css/site.css");
        assertEquals(200, response.status);
        assertEquals("body { font-family: sans-serif; }\n", response.body);
        long expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .parse(response.header("Expires")).getTime();
        // Whole days until expiry, truncated. Accepting 364 or 365 allows for the time between the
        // response and this check.
        long days = (expires - System.currentTimeMillis()) / (24 * 3600 * 1000L);
        assertTrue(String.valueOf(days), days == 364 || days == 365);
        // Files under WEB-INF are not served through the fingerprint path and answer 404.
        assertEquals(404, new ExampleServer.Client().get("/wr-static/Zk3x_9/WEB-INF/web.xml").status);
    }
}
