package com.cyderex.struts;

import com.cyderex.rtx.core.ResourceLocator;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * Locates the resources of the web application (model descriptor, configuration files) for the
 * runtime. Paths are relative to the web application root, with or without a leading slash.
 */
public class WebAppResourceLocator implements ResourceLocator {

    private final ServletContext servletContext;

    public WebAppResourceLocator(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Returns the resource stream, or null when the web application has no such resource.
     */
    public InputStream getInputStream(String path) throws IOException {
        return servletContext.getResourceAsStream("/" + StringUtils.removeStart(path, "/"));
    }
}
