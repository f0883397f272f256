/*
 * JSP tag that prints a URL for a BLOB or resource path. Its value, default and escapeXml
 * attributes arrive as raw strings and are evaluated as expressions at each start tag. The path is
 * the value if present, else the default, else the trimmed body. getPath builds the URL from
 * helpers stored in the servlet context: with BLOB protection, a CRC segment follows the
 * resource-servlet prefix; otherwise the prefix is added only when isResourceServletPrefixRequired
 * says so. The text is XML-escaped unless escapeXml evaluates to false.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityInfo;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * @jsp.tag name = "blob"
 * display-name = "BLOBTag"
 * body-content = "JSP"
 * transform-result = "true"
 * 
 */
public class BLOBTag extends BodyTagSupport {

	private static final long serialVersionUID = -2593111726445948107L;
	/**
	 * The underscored fields hold the raw attribute strings; the protected fields below hold their
	 * evaluated results.
	 */
	private String _value = null;
	private String _defaultValue = null;
	private String _escapeXml = null;
	protected Object value = null;
	protected String defaultValue = null;
	protected boolean escapeXml = true;
	/**
	 * Records that doStartTag asked for a buffered body, so doEndTag knows to print it.
	 */
	private boolean needBody = false;

	public BLOBTag() {
		super();
	}

	/**
	 * @jsp.attribute required="false"
	 * rtexprvalue="false"
	 * type="Object"
	 * description="yyyyyyy"
	 */
	public void setValue(String value) {
		this._value = value;
	}

	/**
	 * @jsp.attribute required="false"
	 * rtexprvalue="false"
	 * type="String"
	 * description="yyyyyyy"
	 * default = "true"
	 */
	public void setDefault(String defaultValue) {
		this._defaultValue = defaultValue;
	}

	/**
	 * @jsp.attribute required="false"
	 * rtexprvalue="false"
	 * type="boolean"
	 * description="yyyyyyy"
	 * default = "yes"
	 */
	public void setEscapeXml(String escapeXml) {
		this._escapeXml = escapeXml;
	}

	/**
	 * Restores every field to its default so a reused tag instance keeps nothing from its last
	 * use.
	 */
	public void release() {
		super.release();
		_escapeXml = null;
		_defaultValue = null;
		_value = null;
		defaultValue = null;
		value = null;
		escapeXml = true;
		needBody = false;
	}

	public int doStartTag() throws JspException {
		evaluateExpressions();

		ServletContext sc = pageContext.getServletContext();
		// A missing attribute gives the prefix "null/".
		String prefix = sc.getAttribute("RESOURCE_SERVLET_PATH") + "/";
		needBody = false;
		try {
			// The value wins over the default, and the body is used only when both evaluate to
			// null.
			if (value != null) {
				out(super.pageContext, getPath(prefix, value.toString()));
				return SKIP_BODY;
			}
			if (defaultValue == null) {
				needBody = true;
				// Buffering keeps the body content available to doEndTag.
				return EVAL_BODY_BUFFERED;
			}
			out(super.pageContext, getPath(prefix, defaultValue.toString()));
			return SKIP_BODY;
		} catch (IOException ex) {
			throw new JspException(ex.getMessage(), ex);
		}
	}

	public int doEndTag() throws JspException {
		try {
			if (!needBody) {
				return EVAL_PAGE;
			}
			if (bodyContent != null && bodyContent.getString() != null) {
				ServletContext sc = pageContext.getServletContext();
				String prefix = sc.getAttribute("RESOURCE_SERVLET_PATH") + "/";

				out(super.pageContext, getPath(prefix, bodyContent.getString().trim()));
			}

			return EVAL_PAGE;
		} catch (IOException ex) {
			throw new JspException(ex.getMessage(), ex);
		}
	}

	private String getPath(String prefix, String path)
		throws WRSecurityException {
		ServletContext sc = pageContext.getServletContext();
		HttpRequestHelper requestHelper = (HttpRequestHelper) sc
			.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		URLCodec urlCodec =
			(URLCodec) sc.getAttribute("com.cyderex.struts.URL_CODEC");
		SecurityInfo secInfo = (SecurityInfo) sc
			.getAttribute("com.cyderex.struts.SECURITY_INFO");

		// Example: with RESOURCE_SERVLET_PATH "res" and protection on, the result is "res/" plus
		// the CRC, a slash and the encoded path.
		if ((secInfo != null) && secInfo.protectBLOB) {
			String crc =
				requestHelper.getCRC(
					path,
					(HttpServletRequest) pageContext.getRequest());
			return prefix + crc + "/" + requestHelper.encodeBLOBPath(path, urlCodec);
		} else if (isResourceServletPrefixRequired(path, sc)) {
			return prefix + requestHelper.encodeBLOBPath(path, urlCodec);
		} else {
			return requestHelper.encodeBLOBPath(path, urlCodec);
		}
	}

	/**
	 * Checks run in order. A File or RTXBLOBData in session scope under the path's name needs the
	 * prefix, and a blank path does not. A '?' after the first character needs it, as does an
	 * absolute upload directory. Otherwise the prefix is needed only when the canonical work
	 * directory lies outside the application root; for example, a work directory under the root
	 * gets no prefix. Any exception means the prefix is used.
	 */
	private boolean isResourceServletPrefixRequired(
		String path, ServletContext sc) {
		try {
			if (pageContext.getAttribute(path, PageContext.SESSION_SCOPE) instanceof File) {
				return true;
			}
			if (pageContext.getAttribute(path, PageContext.SESSION_SCOPE) instanceof RTXBLOBData) {
				return true;
			}
			if (StringUtils.isBlank(path)) {
				return false;
			}
			// EXTERNAL
			if (path.indexOf('?') > 0) {
				return true;
			}
			RTXManager rtx = (RTXManager) sc
				.getAttribute("com.cyderex.struts.RTX");
			Properties props = rtx.getConfigurationProperties();
			if ("true".equals(props
				.getProperty("uploadDirectoryIsAbsolute"))) {
				return true;
			}
			String workDir =
				new File(rtx.getWorkDirectory()).getCanonicalPath();
			String appDir = new File(sc.getRealPath("/")).getCanonicalPath();
			return !workDir.startsWith(appDir);
		} catch (Exception e) {
			return true;
		}
	}

	/** Write text to a pageContext with optional XML escaping.
	 *
	 * @param pageContext The JSP page context.
	 * @param text The text to write.
	 */
	public void out(PageContext pageContext, String text) throws IOException {
		JspWriter w = pageContext.getOut();
		if (!this.escapeXml) {
			w.print(text);
		} else {
			w.print(StringEscapeUtils.escapeXml(text));
		}
	}

	/**
	 * evalNotNull throws NullAttributeException when an expression yields null, so each catch
	 * turns that case into null.
	 */
	private void evaluateExpressions() throws JspException {
		try {
			value = ExpressionUtil.evalNotNull("out", "value", _value, Object.class, this,
				pageContext);
		} catch (NullAttributeException ex) {
			value = null;
		}
		try {
			defaultValue =
				(String) ExpressionUtil.evalNotNull("out", "default", _defaultValue, String.class,
					this, pageContext);
		} catch (NullAttributeException ex) {
			defaultValue = null;
		}
		// Escaping is reset on first so that a missing or null escapeXml attribute keeps XML
		// escaping on.
		this.escapeXml = true;
		try {
			Boolean escape =
				(Boolean) ExpressionUtil.evalNotNull("out", "escapeXml", _escapeXml, Boolean.class,
					this, pageContext);
			if (escape != null) {
				escapeXml = escape.booleanValue();
			}
		} catch (NullAttributeException ex) {
			this.escapeXml = true;
		}
	}
}
