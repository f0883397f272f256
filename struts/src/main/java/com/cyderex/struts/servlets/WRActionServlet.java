/*
 * Extends the Struts action servlet so that each request arriving by GET, POST, PUT or DELETE runs
 * inside a prepared thread-local context. At startup, init appends an extra chain catalog to the
 * configured list and lets Struts initialisation load the catalogs through the overridden
 * initChain. It then reads the default request encoding from a servlet context attribute. Each
 * request handler sets that encoding and calls process, which fills ThreadLocalContext with the
 * RTX manager, request and response and brackets Struts processing with debug-adapter start and
 * finish calls. process clears the context afterwards and rewraps invalid-path failures with a
 * readable message.
 */
package com.cyderex.struts.servlets;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.debug.WebDebugAdapter;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.chain.config.ConfigParser;
import org.apache.commons.digester.Digester;
import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.chain.commands.InvalidPathException;
import org.xml.sax.InputSource;

public class WRActionServlet extends ActionServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Set in init only after super.init returns, then applied to each request before Struts reads
	 * any parameters, since the servlet API requires the encoding to be set before parameters are
	 * parsed.
	 */
	private String encoding;
	protected static final Log LOG = LogFactory.getLog(WRActionServlet.class);

    public void init() throws ServletException {
        try {
            // Appended before super.init so this catalog is in the list when initChain runs; an
            // init parameter named chainConfig, read in initChain, replaces the whole list
            // including this entry.
            chainConfig += ", com/cyderex/struts/chain/wr-chain-config.xml";
            super.init();
            encoding = (String) getServletContext().getAttribute("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING");
        } catch (ServletException x) {
            x.printStackTrace();
            throw x;
        } catch (Exception x) {
            x.printStackTrace();
            throw new ServletException(x);
        } finally {
            // Runs on success and on failure alike, so thread-local values created during
            // initialisation do not stay on the container's thread.
            SafeThreadLocal.cleanupCurrentThread();
        }
    }

    public void destroy() {
        try {
            super.destroy();
        } finally {
            // Thread-locals touched during shutdown are cleared even if the Struts destroy throws.
            SafeThreadLocal.cleanupCurrentThread();
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setCharacterEncoding(encoding);
        process(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setCharacterEncoding(encoding);
        process(request, response);
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setCharacterEncoding(encoding);
        process(request, response);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setCharacterEncoding(encoding);
        process(request, response);
    }

    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("============ Incoming Request ============");
            LOG.debug("RequestUri: " + request.getRequestURI());
            LOG.debug("Method: " + request.getMethod());
            HttpSession session = request.getSession(false);
            LOG.debug("Session: " + (session != null ? session.getId() : "null"));
            // The null check covers containers that return null from getHeaderNames instead of an
            // empty enumeration.
            for (Enumeration en = request.getHeaderNames(); en != null && en.hasMoreElements();) {
                String headerName = (String) en.nextElement();
                LOG.debug("Header: " + headerName + "=" + request.getHeader(headerName));
            }

            LOG.debug("==========================================");
        }
        // Obtained before the try so the finally block can call finishedHttpRequest on the same
        // adapter that saw startedHttpRequest.
        WebDebugAdapter debugAdapter = WebDebugAdapter.getInstance(getRTXManager());

        try {
            // Cleared first so values left on this pooled thread by an earlier request cannot leak
            // into this one.
            ThreadLocalContext.resetValues();
            ThreadLocalContext.setRTXManager((RTXManager) getServletContext().getAttribute("com.cyderex.struts.RTX"));
            ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
            ThreadLocalContext.setValue("HTTP_SERVLET_RESPONSE", response);
            debugAdapter.startedHttpRequest(request);
            super.process(request, response);
        } catch (ServletException x) {
            // When Struts reports an unknown path, for example /foo, the client gets an
            // RTXException reading Invalid application path '/foo' that keeps the original as its
            // cause; any other ServletException is rethrown unchanged.
            Throwable rootCause = x.getRootCause();
            if (rootCause instanceof InvalidPathException) {
                String path = ((InvalidPathException) rootCause).getPath();
                throw new ServletException(new RTXException("Invalid application path '" + path + "'", rootCause));
            }
            throw x;
        } finally {
            // Runs after failures too, so each started request is paired with a finish and the
            // thread context is emptied.
            debugAdapter.finishedHttpRequest(request);
            ThreadLocalContext.resetValues();
        }
    }

    /**
     * Replaces Struts catalog loading. The comma-separated chainConfig value is resolved to URLs
     * by splitAndResolvePaths, and those URLs are parsed in list order with one reused parser. A
     * failure in any of them aborts initialisation as a ServletException.
     */
    protected void initChain() throws ServletException {
        try {
            String value = getServletConfig().getInitParameter("chainConfig");
            if (value != null) {
                chainConfig = value;
            }
            ConfigParser parser = new ConfigParser() {

                // Opens the stream itself and always closes it. The URL's external form is passed
                // as the SAX system id so relative references inside the XML still resolve.
                public void parse(URL url) throws Exception {
                    Digester digester = getDigester();
                    // The same Digester serves every catalog, so state from the previous URL is
                    // cleared first.
                    digester.clear();
                    InputSource source = new InputSource(url.toExternalForm());
                    InputStream inStream = null;
                    try {
                        inStream = url.openStream();
                        source.setByteStream(inStream);
                        digester.parse(source);
                    } finally {
                        IOUtils.closeQuietly(inStream);
                    }
                }
            };

            List urls = splitAndResolvePaths(chainConfig);
            Iterator i = urls.iterator();
            while (i.hasNext()) {

                URL resource = (URL) i.next();
                log.info("Loading chain catalog from " + resource);
                parser.parse(resource);
            }
        } catch (Exception x) {
            log.error("Exception loading resources", x);
            throw new ServletException(x);
        }
    }
    
    /**
     * Returns the same context attribute that process installs in ThreadLocalContext.
     */
    private RTXManager getRTXManager() {
        return (RTXManager) getServletContext().getAttribute("com.cyderex.struts.RTX");
    }
}
