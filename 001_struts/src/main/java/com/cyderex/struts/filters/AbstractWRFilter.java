package com.cyderex.struts.filters;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Base of the project's filters. At init it reads its own url-pattern from /WEB-INF/web.xml and
 * keeps it without slashes: "/*" gives "*", "/app/*" gives "app".
 */
public abstract class AbstractWRFilter implements Filter {

    protected final Log log = LogFactory.getLog(getClass());

    private FilterConfig filterConfig;
    private String filterMapping;

    public void init(FilterConfig cfg) throws ServletException {
        this.filterConfig = cfg;
        this.filterMapping = StringUtils.removeEnd(StringUtils.strip(findMapping(), "/"), "/*");
    }

    /**
     * The first url-pattern of this filter's filter-mapping in web.xml, or null if it has none.
     */
    private String findMapping() throws ServletException {
        InputStream in = getServletContext().getResourceAsStream("/WEB-INF/web.xml");
        try {
            Element webApp = new SAXReader().read(in).getRootElement();
            for (Iterator i = webApp.elementIterator("filter-mapping"); i.hasNext();) {
                Element mapping = (Element) i.next();
                if (getFilterName().equals(mapping.elementTextTrim("filter-name"))) {
                    return mapping.elementTextTrim("url-pattern");
                }
            }
            return null;
        } catch (Exception e) {
            throw new ServletException("Unable to read the mapping of filter '" + getFilterName() + "'", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public String getFilterMapping() {
        return filterMapping;
    }

    public String getFilterName() {
        return filterConfig.getFilterName();
    }

    public ServletContext getServletContext() {
        return filterConfig.getServletContext();
    }

    public void destroy() {
    }
}
