package com.cyderex.struts.filters;

import com.cyderex.struts.URLFragmentsHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * When the model uses URL fragments, a request for a fragment path such as
 * <b>/APP_FRAGMENTS/TARGET/V1/V2</b> is decoded into its target's path and parameters and forwarded
 * there. Any other request passes through unchanged.
 */
public class URLFragmentsFilter extends AbstractWRFilter {

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        String targetPath = null;
        if (request instanceof HttpServletRequest && Boolean.TRUE.equals(
                getServletContext().getAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY"))) {
            try {
                targetPath = URLFragmentsHelper.processRequest((HttpServletRequest) request, getServletContext());
            } catch (Exception e) {
                throw new ServletException("Unable to decode the URL fragments of '"
                        + ((HttpServletRequest) request).getRequestURI() + "'", e);
            }
        }
        if (targetPath == null) {
            chain.doFilter(request, response);
        } else {
            getServletContext().getRequestDispatcher(targetPath).forward(request, response);
        }
    }
}
