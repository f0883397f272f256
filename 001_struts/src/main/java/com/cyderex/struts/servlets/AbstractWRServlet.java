package com.cyderex.struts.servlets;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.ServletConfig;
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
        InputStream in = getServletContext().getResourceAsStream("/WEB-INF/web.xml");
        try {
            Element webApp = new SAXReader().read(in).getRootElement();
            for (Iterator i = webApp.elementIterator("servlet-mapping"); i.hasNext();) {
                Element mapping = (Element) i.next();
                if (getServletName().equals(mapping.elementTextTrim("servlet-name"))) {
                    return mapping.elementTextTrim("url-pattern");
                }
            }
        } catch (Exception e) {
            throw new ServletException("Unable to read the mapping of servlet '" + getServletName() + "'", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        throw new ServletException("Servlet '" + getServletName() + "' has no servlet-mapping in web.xml");
    }

    protected HttpRequestHelper getHttpRequestHelper() {
        return (HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
    }
}
