/*
 * Starts the example web app through ExampleServer, reads files.jsp, and checks the links it
 * writes for a stored file and a captcha image. The shared server starts once before all tests.
 * The missing-file test launches its own server on a copied webapp and stops it in finally. Links
 * are pulled from the page HTML by attribute() and requested through an ExampleServer.Client.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/** J15: the blob tag writes signed file URLs and session paths; the resource servlet serves them. */
public class StoredFilesTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    @Test
    public void signedFileAndCaptchaImageAreServed() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String page = client.get("/files.jsp").body;
        String file = attribute(page, "file", "href");
        // Only the shape of the link is checked: a lowercase hex segment sits between "res" and
        // the file path.
        assertTrue(file, file.matches("res/[0-9a-f]+/upload/notes\\.txt"));

        ExampleServer.Response served = client.get("/" + file);
        assertEquals(200, served.status);
        assertEquals("text/plain", served.header("Content-Type"));
        assertEquals(new String(Files.readAllBytes(new File("src/main/webapp/upload/notes.txt").toPath()), "UTF-8"),
            served.body);

        // The hex segment is kept while the path after it is swapped, so the request must fail
        // with a 500 and the CRC message.
        ExampleServer.Response tampered = client.get("/" + file.replace("upload/notes.txt", "WEB-INF/web.xml"));
        assertEquals(500, tampered.status);
        assertTrue(tampered.body.contains("signature parameter (CRC) is wrong"));

        String captcha = attribute(page, "captcha", "src");
        // Anything after the first ';' in the src is dropped before comparing.
        assertEquals("res/captcha.captcha1.jpg", captcha.split(";")[0]);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(client.get("/" + captcha).bytes));
        assertEquals(160, image.getWidth());
    }

    /** A stored file that is gone is answered as a failure, not as an empty file. */
    @Test
    public void aMissingFileIsAFailure() throws Exception {
        String copy = ExampleServer.copyWithModel("", "");
        // Only the copy loses notes.txt, so the shared server's webapp is untouched.
        assertTrue(new File(copy, "upload/notes.txt").delete());
        WebAppContext webApp = ExampleServer.launch(copy);
        try {
            ExampleServer.Client client = new ExampleServer.Client(ExampleServer.baseUrl(webApp.getServer()));
            assertEquals(500, client.get("/" + attribute(client.get("/files.jsp").body, "file", "href")).status);
        } finally {
            ExampleServer.stop(webApp);
        }
    }

    private static String attribute(String html, String id, String name) {
        // The id and the named attribute must appear in that order with exactly one space between
        // them, and both go into the pattern unescaped.
        Matcher matcher = Pattern.compile("id=\"" + id + "\" " + name + "=\"([^\"]+)\"").matcher(html);
        assertTrue(html, matcher.find());
        return matcher.group(1);
    }
}
