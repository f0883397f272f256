/*
 * Filter base that keeps the container's FilterConfig and, from it, the filter's own url-pattern
 * found in web.xml; the name and context accessors read that stored config, so they work only
 * after init.
 */
package com.cyderex.struts.filters;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.servlets.AbstractWRServlet;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the project's filters. At init it reads its own url-pattern from /WEB-INF/web.xml and
 * keeps it without slashes: "/*" gives "*", "/app/*" gives "app".
 */
public abstract class AbstractWRFilter implements Filter {

    protected final Log log = LogFactory.getLog(getClass());

    private FilterConfig filterConfig;
    private String filterMapping;

    public void init(FilterConfig cfg) throws ServletException {
        // Must be assigned first, because getServletContext and getFilterName on the next line
        // read it.
        this.filterConfig = cfg;
        // A filter with no mapping in web.xml leaves this null, since strip and removeEnd pass
        // null through.
        this.filterMapping = StringUtils.removeEnd(StringUtils.strip(
            AbstractWRServlet.findMapping(getServletContext(), "filter", getFilterName()), "/"), "/*");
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
