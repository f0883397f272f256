/*
 * Prints a URL for a resource path taken from the tag's value attribute, else its default
 * attribute, else its trimmed body. doStartTag evaluates the attribute expressions, then either
 * writes at once and skips the body or asks the container to buffer the body. In that case
 * doEndTag writes the URL, and needBody carries that choice between the two calls. getPath builds
 * the URL with a UriBuilder and keeps the resource's own query parameters. Session-held files and
 * BLOB data get the resource servlet prefix and session URL encoding; other resources are signed
 * when a signer exists, else prefixed only when the resource servlet is needed. Output is
 * XML-escaped unless escapeXml evaluates to false.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.SecurityConfig;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * The container sets the raw attribute strings in the underscore fields; the evaluated values used
 * for output are recomputed from them on each doStartTag, so a reused instance never prints a
 * stale result.
 */
public class BLOBTag extends BodyTagSupport {

    private static final long serialVersionUID = -2593111726445948107L;

    // *********************************************************************
    // Expression accessors

    private String _value = null;

    public void setValue (String value) {
        this._value = value;
    }


    private String _defaultValue = null;

    public void setDefault (String defaultValue) {
        this._defaultValue = defaultValue;
    }


    private String _escapeXml = null;

    public void setEscapeXml (String escapeXml) {
        this._escapeXml = escapeXml;
    }

    /**
     * Resets both the raw and the evaluated state, so a pooled instance starts again with
     * escapeXml true and no pending buffered body.
     */
    public void release() {
        super.release();
        this._escapeXml = null;
        this._defaultValue = null;
        this._value = null;
        this.defaultValue = null;
        this.value = null;
        this.escapeXml = true;
        this.needBody = false;
    }

    // *********************************************************************
    // Expression evaluation

    protected String defaultValue = null;
    protected Object value = null;
    protected boolean escapeXml = true;
    /**
     * True only when neither value nor default gave a path; doEndTag reads it to know whether the
     * buffered body holds the path.
     */
    private boolean needBody = false;

    public int doStartTag() throws JspException {
        // evaluate any expressions we were passed, once per invocation
        evaluateExpressions();
        ServletContext sc = pageContext.getServletContext();
        // The resource servlet path from the servlet context plus a slash, for example "/res"
        // gives "/res/"; getPath prepends it only for resources that go through that servlet.
        String prefix = sc.getAttribute("RESOURCE_SERVLET_PATH") + "/";

        // prepare for either buffered or unbuffered evaluation...
        this.needBody = false;
        try {
            // first try our value attribute
            if (this.value != null) {
                // write value out, then skip any body
                out(super.pageContext, getPath(prefix, value.toString()));
                // The value wins over the default and the body, which is skipped.
                return SKIP_BODY;
            } else if (this.defaultValue == null) {
                // no value, and no default, so we're going to have to buffer
                // evaluation of our body
                needBody = true;
                // Buffering makes the container collect the body into bodyContent, which doEndTag
                // then turns into the URL.
                return EVAL_BODY_BUFFERED;
            } else {
                // output our default
                out(super.pageContext, getPath(prefix, defaultValue.toString()));
                return SKIP_BODY;
            }
        } catch (IOException ex) {
            // Writer failures are rethrown as JspException with the IOException kept as the cause.
            throw new JspException(ex.getMessage(), ex);
        }
    }

    // *********************************************************************
    // Tag logic

    public int doEndTag() throws JspException {

        try {
            // was body buffered
            if (!this.needBody) {
                // body was not buffered: it was a simple tag, so there's nothing to do
                return EVAL_PAGE;
            } else if (bodyContent != null && bodyContent.getString() != null) {
                // body was buffered; write it out
                ServletContext sc = pageContext.getServletContext();
                // Recomputed here because the prefix from doStartTag was a local variable.
                String prefix = sc.getAttribute("RESOURCE_SERVLET_PATH") + "/";
                // The body is trimmed so line breaks around the path in the JSP do not end up in
                // the URL.
                out(super.pageContext, getPath(prefix, bodyContent.getString().trim()));
            }
            // A blank body reaches getPath, which returns it unchanged, so an empty string is
            // printed.
            return EVAL_PAGE;
        } catch (IOException ex) {
            throw new JspException(ex.getMessage(), ex);
        }
    }


    // Returns the full path to resource
    private String getPath(String prefix, String resource) throws WRSecurityException {
        try {
            // Null or whitespace-only resources pass through unchanged, with no lookup of the
            // runtime or request helper.
            if (StringUtils.isBlank(resource)) {
                return resource;
            }

            ServletContext servletContext = pageContext.getServletContext();
            RTXManager rtx = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
            ServletRequest request = pageContext.getRequest();
            HttpRequestHelper requestHelper = (HttpRequestHelper)servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");

            UriBuilder uriBuilder = Requests.newUriBuilder((HttpServletRequest)request, Requests.isSecure(request));
            // Changes the builder only for sub-models; otherwise the context path comes from the
            // request.
            setContextPath(uriBuilder, rtx);

            // Split at the last '?': "img/a.png?w=10" gives path "img/a.png" and query "w=10";
            // without '?' the whole string is the path and the query is empty.
            String path = StringUtils.substringBeforeLast(resource, "?");
            uriBuilder.addParameters(requestHelper.extractQueryParameters(StringUtils.substringAfterLast(resource, "?")));

            // The session attribute is keyed by the path without query; encodeURL lets the
            // container add the session id so the servlet can find the session that holds the
            // data.
            if (isSessionResource(path)) {
                HttpServletResponse response = (HttpServletResponse)this.pageContext.getResponse();
                return response.encodeURL(uriBuilder.setPath(prefix + path).build());
            } else {
                SecurityConfig securityConfig = rtx.getModelService().getBLOBSecurityConfig();
                RTXSigner signer = Requests.getSigner((HttpServletRequest)pageContext.getRequest(), securityConfig);
                // A signer from the BLOB security configuration takes precedence: the URL is
                // signed and always goes through the resource servlet.
                if (signer != null) {
                    uriBuilder.setSigner(new DefaultUriSigner(signer, true, 1));
                    return uriBuilder.setPath(prefix + path).build();
                } else if (isResourceServletRequired(resource, servletContext)) {
                    return uriBuilder.setPath(prefix + path).build();
                } else {
                    // Without the prefix the path is served directly from the web application.
                    return uriBuilder.setPath(path).build();
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing runtime or request helper attribute, surfaces as
            // WRSecurityException.
            throw new WRSecurityException("Error building BLOB URL", e);
        }
    }

    private void setContextPath(UriBuilder uriBuilder, RTXManager rtx) throws Exception {
        ModelService ms = rtx.getModelService();
        if (ms.isSubModel()) {
            RTXApplication application = rtx.getApplication();
            // For application "shop" and model name "eu" the context path becomes "/shop/eu/", and
            // host-absolute makes the builder emit a full URL.
            uriBuilder.setContextPath("/" + application.getName() + "/" + application.getModelName(ms.getModelId()) + "/");
            uriBuilder.setHostAbsolute(true);
        }
    }

    private boolean isSessionResource(String path) {
        Object sessionObj = pageContext.getAttribute(path, PageContext.SESSION_SCOPE);
        // Only a File or RTXBLOBData stored under the path in session scope counts; any other
        // object or none gives false.
        return sessionObj instanceof File || sessionObj instanceof RTXBLOBData;
    }

    private boolean isResourceServletRequired(String resource, ServletContext servletContext) {
        try {
            if (StringUtils.isBlank(resource)) {
                return false;
            } else if (resource.indexOf('?') > 0) {
                return true;
            } else {
                RTXManager rtx = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
                // An absolute upload directory is taken to lie outside the web application, so the
                // servlet must serve it.
                if (rtx.getConfiguration().getBooleanProperty("uploadDirectoryIsAbsolute")) {
                    return true;
                } else {
                    String workDir = new File(rtx.getWorkDirectory()).getCanonicalPath();
                    String appDir = new File(servletContext.getRealPath("/")).getCanonicalPath();
                    // Canonical paths resolve ".." and links before the prefix test; work
                    // directory "/srv/data" against application root "/srv/webapp" gives true.
                    return !workDir.startsWith(appDir);
                }
            }
        } catch (Exception e) {
            // When the check cannot be made, the URL still goes through the resource servlet.
            return true;
        }
    }

    public void out (PageContext pageContext, String text) throws IOException {
        // obtain JspWriter
        JspWriter w = pageContext.getOut();

        // write output
        if (!this.escapeXml) {
            w.print(text);
        } else {
            // Escaping turns "a.png?x=1&y=2" into "a.png?x=1&amp;y=2", which is what an HTML
            // attribute needs.
            w.print(StringEscapeUtils.escapeXml(text));
        }
    }

    private void evaluateExpressions() throws JspException {
        // evaluate "value"
        try {
            // Each attribute is evaluated as a JSTL expression under the tag name "out"; a
            // NullAttributeException is treated as an absent value.
            this.value = ExpressionUtil.evalNotNull("out",
                    "value",
                    this._value,
                    Object.class,
                    this,
                    pageContext);
        } catch (NullAttributeException ex) {
            this.value = null;
        }

        // evaluate "default"
        try {
            this.defaultValue = (String)ExpressionUtil.evalNotNull("out",
                    "default",
                    this._defaultValue,
                    String.class,
                    this,
                    pageContext);
        } catch (NullAttributeException ex) {
            this.defaultValue = null;
        }

        // evaluate "escapeXml"
        this.escapeXml = true;
        Boolean __escapeXml = null;
        try {
            __escapeXml = ((Boolean)
                    ExpressionUtil.evalNotNull("out",
                            "escapeXml",
                            this._escapeXml,
                            Boolean.class,
                            this,
                            pageContext));
            if (__escapeXml != null) {
                this.escapeXml = __escapeXml.booleanValue();
            }
        } catch (NullAttributeException ex) {
            this.escapeXml = true;
        }
    }

}
