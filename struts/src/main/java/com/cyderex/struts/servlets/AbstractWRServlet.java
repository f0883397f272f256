package com.cyderex.struts.servlets;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Base of the project's servlets. At init it reads its own url-pattern from /WEB-INF/web.xml and
 * keeps it without slashes: "/res/*" gives "res".
 */
public abstract class AbstractWRServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected final transient Log log = LogFactory.getLog(getClass());

    protected String servletMapping;

    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
        servletMapping = StringUtils.removeEnd(StringUtils.strip(findMapping(), "/"), "/*");
    }

    /**
     * The first url-pattern of this servlet's servlet-mapping in web.xml.
     */
    private String findMapping() throws ServletException {
        String mapping = findMapping(getServletContext(), "servlet", getServletName());
        if (mapping == null) {
            throw new ServletException("Servlet '" + getServletName() + "' has no servlet-mapping in web.xml");
        }
        return mapping;
    }

    /**
     * The first url-pattern that web.xml maps to the servlet or filter (kind "servlet" or
     * "filter") of this name, or null if it has none.
     */
    public static String findMapping(ServletContext context, String kind, String name) throws ServletException {
        InputStream in = context.getResourceAsStream("/WEB-INF/web.xml");
        try {
            Element webApp = new SAXReader().read(in).getRootElement();
            for (Iterator i = webApp.elementIterator(kind + "-mapping"); i.hasNext();) {
                Element mapping = (Element) i.next();
                if (name.equals(mapping.elementTextTrim(kind + "-name"))) {
                    return mapping.elementTextTrim("url-pattern");
                }
            }
            return null;
        } catch (Exception e) {
            throw new ServletException("Unable to read the mapping of " + kind + " '" + name + "'", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    protected HttpRequestHelper getHttpRequestHelper() {
        return (HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
    }
}
