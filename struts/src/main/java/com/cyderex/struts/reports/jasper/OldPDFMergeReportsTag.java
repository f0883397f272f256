/*
 * Takes a JSP body holding XML with a URLSet root and URL children, fetches each URL over HTTP
 * with the current session id added, and concatenates the returned PDFs, in listed order, into one
 * temporary file. That file is stored in the session under a random resource id, and the response
 * is redirected to it through the resource servlet path. doStartTag buffers the body, and
 * doAfterBody does the whole job once. The downloaded files are deleted in its finally block,
 * while the merged file is kept and registered as a virtual file of the session.
 */
package com.cyderex.struts.reports.jasper;

import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OldPDFMergeReportsTag
  extends BodyTagSupport
{
  private static final long serialVersionUID = 45071300518615809L;
  private static final Log LOG = LogFactory.getLog(OldPDFMergeReportsTag.class);
  /**
   * Template for the base URI; #{scheme}, #{hostAddress}, #{port} and #{contextPath} are replaced
   * whether it is set or the default is used.
   */
  private String domain;

  public void setDomain(String domain)
  {
    this.domain = domain;
  }

  public int doStartTag() throws JspException {
    // The body is buffered so doAfterBody can parse it.
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException
  {
    // The rest of the page is evaluated.
    return EVAL_PAGE;
  }

  @SuppressWarnings("unchecked")
  public int doAfterBody()
    throws JspException
  {
    LOG.debug("Merge report tag started");

    // Each download is added here as soon as its file is created, so the finally block deletes it
    // even if a later step fails.
    List tempFiles = new ArrayList();
    HttpServletResponse response = (HttpServletResponse)this.pageContext.getResponse();
    HttpSession session = this.pageContext.getSession();

    ServletContext servletContext = session.getServletContext();
    RTXManager mgr = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
    HttpRequestHelper requestHelper = (HttpRequestHelper)servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");

    InputStream is = null;
    OutputStream os = null;

    Iterator it = null;
    try
    {
      Document urlsDoc = null;
      BodyContent body = getBodyContent();
      try {
        urlsDoc = JRXmlUtils.parse(new InputSource(body.getReader()));
      }
      catch (JRException ex) {
        throw new JspException(ex);
      }
      // Clearing the buffer keeps the XML out of the page output.
      body.clearBody();

      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      String baseURI = StringUtils.defaultIfEmpty(domain, "#{scheme}://#{hostAddress}:#{port}#{contextPath}");
      Map vars = new HashMap();
      vars.put("scheme", request.getScheme());
      vars.put("hostAddress", InetAddress.getLocalHost().getHostAddress());
      vars.put("port", Integer.toString(request.getServerPort()));
      vars.put("contextPath", request.getContextPath());
      StrSubstitutor sub = new StrSubstitutor(vars , "#{", "}");
      baseURI = sub.replace(baseURI);
      // The trailing slash lets each URL text be appended as a relative path.
      if (!baseURI.endsWith("/"))
        baseURI += "/";
      LOG.debug("Merge report request URI: " + baseURI);
      Element root = null;
      if (urlsDoc == null)
        throw new JspException("Unable to parse the XML content of the MergeReports tag");
      root = urlsDoc.getDocumentElement();
      if (root == null || !"URLSet".equals(root.getTagName()))
        throw new JspException("The MergeReports tag requires a root element named URLSet");
      List urls = new ArrayList();
      NodeList nodes = root.getChildNodes();
      int nodeCount = nodes.getLength();
      LOG.debug("Merge report session id: " + session.getId());
      // Only direct URL element children count; the text of each is extended with the session id
      // so that the fetch runs in this user's session.
      for (int i = 0; i < nodeCount; i++) {
        Node node = nodes.item(i);
        if ((node instanceof Element) && "URL".equals(node.getNodeName()))
          urls.add(baseURI + fixSessionId(getTextContent(node), session.getId()));
      }
      // One client serves all downloads; whatever body a URL returns is saved as is, and a body
      // that is not a PDF surfaces only when PdfReader fails during the merge.
      HttpClient httpClient = new HttpClient();
      Map files = new HashMap();
      for (int i = 0; i < urls.size(); i++) {
        is = null;
        os = null;
        GetMethod get = null;
        try {
          get = new GetMethod(urls.get(i).toString());

          get.setFollowRedirects(true);

          LOG.debug("Merge report getting URL: " + urls.get(i));
          httpClient.executeMethod(get);
          File file = File.createTempFile("wr-report", ".pdf");
          tempFiles.add(file);
          // The file-to-URL map lets a read failure name the URL that produced the file.
          files.put(file, urls.get(i));
          is = get.getResponseBodyAsStream();
          os = new BufferedOutputStream(new FileOutputStream(file));
          byte[] b = new byte[4096];
          int read = 0;
          while (-1 != (read = is.read(b))) {
            os.write(b, 0, read);
          }
        }
        finally {
          IOUtils.closeQuietly(is);
          IOUtils.closeQuietly(os);
          if (get != null)
            get.releaseConnection();
        }
      }
      File resultFile = File.createTempFile("wr-report", ".pdf");
      // The result file is not in tempFiles, so the finally block leaves it in place for the
      // session.
      requestHelper.registerVirtualFile(resultFile, session);
      try {
        os = new BufferedOutputStream(new FileOutputStream(resultFile));
      }
      catch (IOException e) {
        throw new JspException("Could not open an output stream on file: " + resultFile);
      }

      com.lowagie.text.Document document = new com.lowagie.text.Document();
      PdfCopy writer = new PdfCopy(document, os);
      document.open();
      int n = 0;
      it = tempFiles.iterator();
      while (it.hasNext()) {
        PdfReader reader = null;
        is = null;
        File file = (File)it.next();
        try {
          is = new BufferedInputStream(new FileInputStream(file));
          reader = new PdfReader(is);
          reader.consolidateNamedDestinations();
          int pageCount = reader.getNumberOfPages();
          n += pageCount;
          // Pages are 1-based: i is incremented before getImportedPage, so a 3-page file imports
          // pages 1, 2 and 3.
          for (int i = 0; i < pageCount;) {
            i++; PdfImportedPage page = writer.getImportedPage(reader, i);
            writer.addPage(page);
          }
        } catch (IOException e) {
          // The saved content is logged with its URL, and the new IOException is wrapped in a
          // JspException by the outer catch.
          logWrongPDFException(file, (String)files.get(file));
          throw new IOException(StringUtils.defaultString(e.getMessage()) + " See log for details.");
        }
        finally {
          IOUtils.closeQuietly(is);
        }
      }
      document.close();

      Random r = new Random();
      String resourceId;
      // A new random id is drawn until no session attribute has that name, so an earlier report of
      // the same session is not overwritten.
      do {
        resourceId = "wr-report/" + Math.abs(r.nextInt()) + "/Report.pdf";
      }
      while (session.getAttribute(resourceId) != null);
      session.setAttribute(resourceId, resultFile);
      // The redirect points at the resource servlet path plus the resource id, and it is made
      // absolute when the model uses URL fragments.
      UriBuilder url = Requests.newUriBuilder(request).setPath(servletContext.getAttribute("RESOURCE_SERVLET_PATH") + "/" + resourceId);
      if(mgr.getModelService().useURLFragments())
          url.setAbsolute(true);
      response.sendRedirect(response.encodeRedirectURL(url.build()));
    }
    catch (Throwable ex) {
      // Every failure, including I/O and PDF errors, reaches the page as a JspException.
      throw new JspException(ex);
    } finally {
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(os);
      // Downloaded files are deleted on success and failure alike.
      it = tempFiles.iterator();
      while (it.hasNext()) {
        File f = (File)it.next();
        f.delete();
      }
    }
    // The body is processed once.
    return SKIP_BODY;
  }

  /**
   * Places the session id before any query, e.g. "r.pdf?x=1" with id ABC becomes
   * "r.pdf;jsessionid=ABC?x=1"; without '?' it is appended at the end.
   */
  private static String fixSessionId(String url, String sessionId) {
    int i = StringUtils.indexOf(url, "?");
    if (i>=0)
      return url.substring(0, i) + ";jsessionid=" + sessionId + url.substring(i);
    return url + ";jsessionid=" + sessionId;
  }

  /**
   * Logs the text between the first "<!--" and the last "-->" of the saved body, e.g. "trace" for
   * "<html><!--trace--></html>", and the whole content when nothing follows "<!--". Any failure
   * here is swallowed, so the caller still throws its own IOException.
   */
  private void logWrongPDFException(File file, String url)
  {
    try {
      String content = FileUtils.readFileToString(file );
      String toLogContent = StringUtils.substringAfter(content, "<!--");
      if (toLogContent.equals(""))
        toLogContent = content;
      else {
        toLogContent = StringUtils.substringBeforeLast(toLogContent, "-->");
      }
      LOG.error("Unable to read a PDF navigating the URL " + url + SystemUtils.LINE_SEPARATOR + toLogContent, null);
    } catch (Throwable ex) {
    }
  }

  /**
   * Joins the text and CDATA children of the node, one level deep; element, comment and other
   * children add nothing.
   */
  private String getTextContent(Node node) {
    NodeList children = node.getChildNodes();
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);

      // The five predefined XML entities are turned back into characters, and any other
      // reference adds nothing.
      switch (child.getNodeType())
      {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        buf.append(child.getNodeValue());
        break;
      case Node.ENTITY_REFERENCE_NODE:
        if (child.getNodeName().equals("amp"))
          buf.append('&');
        else if (child.getNodeName().equals("lt"))
          buf.append('<');
        else if (child.getNodeName().equals("gt"))
          buf.append('>');
        else if (child.getNodeName().equals("apos"))
          buf.append('\'');
        else {
          if (!child.getNodeName().equals("quot"))
            continue;
          buf.append('"');
        }
        break;
      }

    }

    return buf.toString();
  }
}
