package com.cyderex.struts.example;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A report of the example: a PDF of "pages" pages, made with iText. Included by the merge tag, it
 * appends its file to the request's merge list; requested over HTTP, it sends the PDF.
 */
public class ReportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        int pages = Integer.parseInt(request.getParameter("pages"));
        File file = File.createTempFile("report", ".pdf");
        Document document = new Document();
        try {
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();
            for (int page = 1; page <= pages; page++) {
                document.newPage();
                document.add(new Paragraph("Page " + page + " of " + pages));
            }
            document.close();
        } catch (Exception e) {
            throw new ServletException("Unable to make the report", e);
        }
        List<File> mergeList = (List<File>) request.getAttribute("com.cyderex.struts.MERGE_REPORT_LIST");
        if (mergeList != null) {
            mergeList.add(file);
        } else {
            response.setContentType("application/pdf");
            Files.copy(file.toPath(), response.getOutputStream());
            file.delete();
        }
    }
}
