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
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This tag implements the logic of merging more than one
 * PDF report. The coordinates of the PDF reports are passed by the content of
 * the tag, which is represented in an XML format.
 */
public class PDFMergeReportsTag extends BodyTagSupport {

	private static final long serialVersionUID = 45071300518615809L;

	private static final Log LOG = LogFactory.getLog(PDFMergeReportsTag.class);

	/**
	 * Default constructor
	 */
	public PDFMergeReportsTag() {
	}

	/**
	 * Setter for the domain attribute; the value is ignored.
	 *
	 */
	public void setDomain(String domain) {
	}

	/**
	 * The body is buffered so that its XML can be read in doAfterBody.
	 */
	public int doStartTag() throws JspException {
		return BodyTag.EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		return Tag.EVAL_PAGE;
	}

	/**
	 * Parses the body as URLSet/URL XML and includes each URL with output discarded. It then
	 * merges the PDF files the included pages put in the request list into one file, stores that
	 * file in the session and redirects to it. Returning SKIP_BODY means the body is evaluated
	 * only once.
	 */
	public int doAfterBody() throws JspException {
		LOG.debug("Merge report tag started");
		List tempSubReportFiles = new ArrayList();
		HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) this.pageContext.getResponse();
		HttpSession session = this.pageContext.getSession();
		ServletContext servletContext = session.getServletContext();
		RTXManager mgr = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
		HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		InputStream jasperStream = null;
		OutputStream tempFileStream = null;
		try {
			Document urlsDoc = null;
			BodyContent bodyContent = getBodyContent();

			try {
				urlsDoc = JRXmlUtils.parse(new InputSource(bodyContent.getReader()));
			} catch (JRException e) {
				throw new JspException(e);
			}

			// The XML is cleared so it never reaches the page output.
			bodyContent.clearBody();

			if (urlsDoc == null) {
				throw new JspException("Unable to parse the XML content of the MergeReports tag");
			}

			Element rootElement = urlsDoc.getDocumentElement();

			if (rootElement == null || !"URLSet".equals(rootElement.getTagName())) {
				throw new JspException("The MergeReports tag requires a root element named URLSet");
			}

			List urls = new ArrayList();
			Set urlSet = new HashSet();
			NodeList nodes = rootElement.getChildNodes();

			int nodeCount = nodes.getLength();
			LOG.debug("Merge report session id: " + session.getId());
			for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
				Node node = nodes.item(nodeIndex);
				// Only direct URL children count. Duplicates are dropped while first-seen order is
				// kept, so A, B, A yields A, B.
				if ((node instanceof Element) && "URL".equals(node.getNodeName())) {
					String url = getTextContent(node);
					if (urlSet.add(url)) {
						urls.add(url);
					}
				}
			}

			Map urlsByTempFiles = new HashMap();

			// Only files added to this list during the includes are merged, and all of them are
			// deleted in the finally block.
			request.setAttribute("com.cyderex.struts.MERGE_REPORT_LIST", tempSubReportFiles);

			Map savedPageContext = (Map) request.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			for (int urlIndex = 0; urlIndex < urls.size(); urlIndex++) {
				// Each include starts without a page context. The saved one is put back after the
				// loop, and only if it existed.
				request.removeAttribute("com.cyderex.struts.PAGE_CONTEXT");
				int includedFiles = tempSubReportFiles.size();
				LOG.debug("Merge report computing URL: " + urls.get(urlIndex));
				RequestDispatcher dispatcher = request.getRequestDispatcher(urls.get(urlIndex).toString());

				NullHttpServletResponseWrapper nullResponse = new NullHttpServletResponseWrapper(this,
						response);
				dispatcher.include(request, nullResponse);

				// A redirect sent by an included page is followed by one more include. FORWARD is
				// hidden during that include and restored afterwards if it was set.
				if (nullResponse.getRelativeRedirectLocation(request) != null) {
					dispatcher = request.getRequestDispatcher(nullResponse.getRelativeRedirectLocation(request));
					nullResponse = new NullHttpServletResponseWrapper(this, response);
					Object oldForward = null;
					try {
						oldForward = request.getAttribute("com.cyderex.struts.FORWARD");
						request.removeAttribute("com.cyderex.struts.FORWARD");
						dispatcher.include(request, nullResponse);
					} finally {
						if (oldForward != null) {
							request.setAttribute("com.cyderex.struts.FORWARD", oldForward);
						}
					}
				}
				// The files this URL's includes added are logged with it when they cannot be read.
				for (int i = includedFiles; i < tempSubReportFiles.size(); i++) {
					urlsByTempFiles.put(tempSubReportFiles.get(i), urls.get(urlIndex));
				}

			}
			if (savedPageContext != null) {
				request.setAttribute("com.cyderex.struts.PAGE_CONTEXT", savedPageContext);
			}

			// The merged file is registered with the session and stored under a session key below,
			// so it outlives this request, unlike the sub-report files.
			File tempFile = File.createTempFile("wr-report", ".pdf");

			requestHelper.registerVirtualFile(tempFile, session);

			try {
				tempFileStream = new BufferedOutputStream(new FileOutputStream(tempFile));
			} catch (IOException e) {
				throw new JspException("Could not open an output stream on file: " + tempFile);
			}

			com.lowagie.text.Document document = new com.lowagie.text.Document();

			PdfCopy writer = new PdfCopy(document, tempFileStream);

			document.open();

			int pageOffset = 0;

			Iterator subReportIterator = tempSubReportFiles.iterator();
			while (subReportIterator.hasNext()) {
				InputStream in = null;
				File tempSubReportFile = (File) subReportIterator.next();
				try {
					in = new BufferedInputStream(new FileInputStream(tempSubReportFile));
					PdfReader reader = new PdfReader(in);
					reader.consolidateNamedDestinations();
					int n = reader.getNumberOfPages();
					pageOffset += n;
					// PdfReader pages are 1-based, and j is incremented before use: with n = 3,
					// pages 1, 2 and 3 are imported.
					for (int j = 0; j < n;) {
						++j;
						PdfImportedPage importedPage = writer.getImportedPage(reader, j);
						writer.addPage(importedPage);
					}
				} catch (IOException e) {
					logWrongPDFException(tempSubReportFile, (String) urlsByTempFiles.get(tempSubReportFile));
					// One unreadable sub-report aborts the whole merge after its content has been
					// logged.
					throw new IOException(StringUtils.defaultString(e.getMessage()) + " See log for details.");
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
			document.close();

			Random random = new Random();
			String key;
			// Keys are drawn until one is unused in the session, so an existing report is never
			// overwritten, e.g. wr-report/12345/Report.pdf.
			do {
				key = "wr-report/" + Math.abs(random.nextInt()) + "/Report.pdf";
			} while (session.getAttribute(key) != null);

			session.setAttribute(key, tempFile);

			LOG.debug("Redirecting to report servlet");
			UriBuilder url = Requests.newUriBuilder(request).setPath(servletContext.getAttribute("RESOURCE_SERVLET_PATH") + "/" + key);
			if (mgr.getModelService().useURLFragments())
				url.setAbsolute(true);
			response.sendRedirect(response.encodeRedirectURL(url.build()));
		} catch (Throwable e) {
			throw new JspException(e);
		} finally {
			IOUtils.closeQuietly(jasperStream);
			IOUtils.closeQuietly(tempFileStream);

			// Sub-report files are deleted on success and on failure alike.
			Iterator iterator = tempSubReportFiles.iterator();
			while (iterator.hasNext()) {
				File fileName = (File) iterator.next();
				fileName.delete();
			}
		}

		return Tag.SKIP_BODY;
	}

	/**
	 * Logs the text between the first "<!--" and the last "-->" of the file, or the whole content
	 * when nothing follows a "<!--". Any failure here is ignored, so the caller's own error still
	 * surfaces.
	 */
	private void logWrongPDFException(File tempSubReportFile, String url) {
		try {
			String content = FileUtils.readFileToString(tempSubReportFile);
			String toLog = StringUtils.substringAfter(content, "<!--");
			if (!toLog.equals("")) {
				toLog = StringUtils.substringBeforeLast(toLog, "-->");
			} else {
				toLog = content;
			}
			LOG.error("Unable to read a PDF navigating the URL " + url + SystemUtils.LINE_SEPARATOR + toLog, null);
		} catch (Throwable e) {
			// failures while logging are ignored
		}
	}

	/**
	 * Joins text and CDATA children, mapping the five predefined entity references back to
	 * characters. Other entities and nested elements are ignored: "a", &amp;, "b" gives "a&b".
	 */
	private String getTextContent(Node node) {
		NodeList nodeList = node.getChildNodes();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			switch (childNode.getNodeType()) {
				case Node.CDATA_SECTION_NODE:
				case Node.TEXT_NODE:
					buffer.append(childNode.getNodeValue());
					break;
				case Node.ENTITY_REFERENCE_NODE:
					if (childNode.getNodeName().equals("amp"))
						buffer.append('&');
					else if (childNode.getNodeName().equals("lt"))
						buffer.append('<');
					else if (childNode.getNodeName().equals("gt"))
						buffer.append('>');
					else if (childNode.getNodeName().equals("apos"))
						buffer.append('\'');
					else if (childNode.getNodeName().equals("quot"))
						buffer.append('"');
					break;
			}
		}
		return buffer.toString();
	}

	/**
	 * Implementation of an HttpServletResponseWrapper used to discard any
	 * output written to the response, recording only redirect locations.
	 */
	static class NullHttpServletResponseWrapper extends HttpServletResponseWrapper {
		/**
		 * Both sinks are reused for every call, and everything written to them is discarded.
		 */
		private PrintWriter nullWriter;
		private String redirectLocation;

		private ServletOutputStream nullStream;
		final PDFMergeReportsTag owner;

		public NullHttpServletResponseWrapper(PDFMergeReportsTag tag, HttpServletResponse response) {
			super(response);
			this.owner = tag;
			nullWriter = new PrintWriter(new NullWriter());
			nullStream = new ServletOutputStream() {

				public void write(int b) throws IOException {
				}

			};
		}

		/**
		 * Called by any {@link RequestDispatcher} that is slated to render the
		 * output, but since this object is discarding the rendered output it
		 * flushBuffer is left blank
		 * 
		 * @throws IOException
		 *             thrown by the {@link RequestDispatcher}
		 */
		public void flushBuffer() throws IOException {
		}

		/**
		 * Called by any {@link RequestDispatcher} that is slated to render the
		 * output. Since this object is discarding the rendered output it
		 * returns a {@link ServletOutputStream} that discards all bytes
		 * 
		 * @return a {@link ServletOutputStream}
		 */
		public ServletOutputStream getOutputStream() throws IOException {
			return nullStream;
		}

		/**
		 * Called by any {@link RequestDispatcher} that is slated to render the
		 * output. Since this object is discarding the rendered output it
		 * returns a {@link PrintWriter} over a {@link NullWriter}
		 * 
		 * @return a {@link PrintWriter} over a {@link NullWriter}
		 */
		public PrintWriter getWriter() throws IOException {
			return nullWriter;
		}

		/**
		 * Called by a {@link RequestDispatcher} to set the character encoding
		 * of the output. Leave setCharacterEncoding blank since this object
		 * will not be encoding rendered output.
		 * 
		 * @param s
		 *            The character encoding
		 */
		public void setCharacterEncoding(String charset) {
		}

		/**
		 * Called by a {@link RequestDispatcher} to set the content length of
		 * the output. Leave setContentLength blank since this object will not
		 * be encoding rendered output
		 * 
		 * @param i
		 *            The content length of the rendered output
		 */
		public void setContentLength(int len) {
		}

		/**
		 * Called by a {@link RequestDispatcher} to set the content type of the
		 * output. Leave setContentType blank since this object will not be
		 * encoding rendered output
		 * 
		 * @param s
		 *            the content type of the rendered output
		 */
		public void setContentType(String type) {
		}

		/**
		 * Called by a {@link RequestDispatcher} to set the locale of the
		 * output. Leave setLocale blank since this object will not be encoding
		 * rendered output.
		 * 
		 * @param loc
		 *            the locale of the rendered output
		 */
		public void setLocale(Locale locale) {
		}

		/**
		 * Called by any {@link RequestDispatcher} that determines that the
		 * output should be redirected elsewhere. The location is only recorded,
		 * no redirect is sent.
		 * 
		 * @param location
		 *            the redirect location
		 */
		public void sendRedirect(String location) throws IOException {
			// Only the last location is kept.
			this.redirectLocation = location;
		}

		String getRelativeRedirectLocation(HttpServletRequest request) {
			if (redirectLocation == null)
				return null;
			// The encoded context path is stripped so the location can be passed to
			// getRequestDispatcher, which is context-relative. With context "/app", "/app/page.do"
			// becomes "/page.do". An empty context path leaves the location unchanged.
			String contextPath = encodeRedirectUrl(request.getContextPath());
			if (redirectLocation.startsWith(contextPath))
				redirectLocation = redirectLocation.substring(contextPath.length());
			return redirectLocation;
		}

		/**
		 * Called by any {@link RequestDispatcher} that needs to reset the
		 * buffer of rendered output. Leave resetBuffer blank since this object
		 * is discarding rendered output.
		 */
		public void resetBuffer() {
		}

		/**
		 * Called by any {@link RequestDispatcher} that needs to reset the
		 * response before it delivers the rendered output to the client. Leave
		 * reset blank since this object is discarding rendered output.
		 */
		public void reset() {
		}
	}
}
