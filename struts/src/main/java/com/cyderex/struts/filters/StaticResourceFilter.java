package com.cyderex.struts.filters;

import com.cyderex.rtx.RTXException;
import com.cyderex.struts.Requests;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * This filter forwards to a resource if the URL (first removing the
 * servlet context root) matches with this structure:
 * <p>
 * <b>/wr-static/FINGERPRINT/RESOURCE</b>
 * </p>
 * <p>
 * Fingerprinted resources, and GET requests carrying the fingerprint
 * parameter, get an Expires header one year in the future so that
 * clients can cache them.
 * </p>
 */
public class StaticResourceFilter extends AbstractWRFilter {

    /**
     * Path prefix identifying fingerprinted resource URLs
     */
    public static final String FINGERPRINT_PATH_PREFIX = "/wr-static";

    /**
     * Request parameter identifying fingerprinted requests
     */
    public static final String FINGERPRINT_PARAMETER = "s";

    /**
     * Group 1 is the fingerprint (one or more non-slash characters) and is discarded. Group 2 is
     * the rest, slashes allowed. For example, "a1b2/js/app.js" yields "js/app.js".
     */
    private static final Pattern RESOURCE_URI_PATTERN = Pattern
            .compile("^([^/]+)/(.+)$");

    /**
     * Cache one year
     */
    private static final long CACHE_AGE = 365 * 24 * 60 * 60 * 1000L;

    /**
     * Startup fails unless the mapping reported for this filter is "*", since the resource path is
     * taken from the full request URI.
     */
    public void init(FilterConfig cfg) throws ServletException {
        super.init(cfg);
        // Check if the filter configuration mapping allows the extraction
        // of the resource path.
        if (!"*".equals(getFilterMapping())) {
            String message = "Invalid CydeRex filter url-pattern '" + getFilterMapping() + "' for filter '"
                    + getFilterName() + "', the pattern must be exactly '/*'.";
            log.error(message);
            throw new ServletException(message);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest
                && response instanceof HttpServletResponse) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            String requestURI = httpRequest.getRequestURI();
            String fingerPrintPrefix;
            try {
                // The prefix holds the context path and a trailing slash, so "/ctx/wr-static/x/y"
                // matches but "/ctx/wr-static" and "/ctx/wr-staticx" do not.
                fingerPrintPrefix = Requests.getContextPath(getServletContext(), httpRequest)
                        + FINGERPRINT_PATH_PREFIX + "/";
            } catch (RTXException e) {
                throw new ServletException(e);
            }
            if (requestURI.startsWith(fingerPrintPrefix)) {
                // The header is set before the forward, which may commit the response. Headers
                // added after commit are dropped.
                optimizeForCaching(httpResponse);
                forwardToResource(StringUtils.removeStart(requestURI,
                        fingerPrintPrefix), httpRequest, httpResponse);
            } else {
                // URLs without the prefix still get the long expiry when a GET carries the "s"
                // parameter with any value, even an empty one. Other methods pass through without
                // the header.
                if ("GET".equals(httpRequest.getMethod())
                        && httpRequest.getParameter(FINGERPRINT_PARAMETER) != null) {
                    optimizeForCaching(httpResponse);
                }
                chain.doFilter(request, response);
            }
        } else {
            // Requests and responses that are not HTTP pass through unchanged.
            chain.doFilter(request, response);
        }
    }

    private void forwardToResource(String resourceURI, HttpServletRequest request,
            HttpServletResponse httpResponse) throws ServletException {
        Matcher matcher = RESOURCE_URI_PATTERN.matcher(resourceURI);
        if (matcher.matches()) {
            String resource = matcher.group(2);
            try {
                // A forward passes the container's protection of its private folders, so a path
                // that names one of them, decoded and without path parameters, is not found.
                String[] folders = StringUtils.split(URLDecoder.decode(resource, "UTF-8"), '/');
                for (int i = 0; i < folders.length; i++) {
                    String folder = StringUtils.substringBefore(folders[i], ";");
                    if ("WEB-INF".equalsIgnoreCase(folder) || "META-INF".equalsIgnoreCase(folder)) {
                        httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                }
                // The resource path is resolved against the context root.
                getServletContext().getRequestDispatcher(
                    "/" + resource
                ).forward(request, httpResponse);
            } catch (IOException e) {
                throw new ServletException(
                        "I/O error in forwaring to resource", e);
            }
        } else {
            // This is reached when nothing follows the prefix, or when the fingerprint is not
            // followed by a slash and a resource, e.g. "abc" or "abc/".
            throw new ServletException("Resource URI must be "
                    + "non-blank and be preceded by a fingerprint string");
        }
    }

    /**
     * Sets an Expires header one year in the future
     */
    private void optimizeForCaching(HttpServletResponse httpResponse) {
        httpResponse.setDateHeader("Expires", new Date().getTime()
                + CACHE_AGE);
    }

}
