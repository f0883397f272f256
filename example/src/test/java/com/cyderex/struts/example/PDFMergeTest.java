package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** J19: each merge tag joins two reports into one Report.pdf, served from the session. */
public class PDFMergeTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    @Test
    public void bothMergeTagsRedirectToTheMergedReport() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        // merge.jsp includes reports of 2 and 3 pages, oldmerge.jsp fetches reports of 1 and 4 pages.
        for (String jsp : new String[] { "/merge.jsp", "/oldmerge.jsp" }) {
            ExampleServer.Response merge = client.get(jsp);
            assertEquals(jsp, 302, merge.status);
            String location = merge.header("Location");
            assertTrue(location, location.matches(".*/demo/example/res/wr-report/\\d+/Report\\.pdf.*"));
            ExampleServer.Response report = client.get(location);
            assertEquals(jsp, "application/pdf", report.header("Content-Type"));
            assertEquals(jsp, 5, new PdfReader(report.bytes).getNumberOfPages());
        }
    }
}
