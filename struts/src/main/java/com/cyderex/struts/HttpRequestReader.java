/*
 * Supplies RequestReader with parameter names and values taken from a servlet request. The base
 * class, given the signer, signed-parameter set and URL codec, performs the extraction. Values are
 * looked up in request attributes first and request parameters second, and a fixed set of control
 * parameters is reduced to one value. Extracted parameters are also logged at debug level in
 * abbreviated form.
 */
package com.cyderex.struts;

import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;

/**
 * {@link RequestReader} implementation based on a {@link HttpServletRequest}.
 */
public class HttpRequestReader extends RequestReader {

	private static final Log LOG = LogFactory.getLog(HttpRequestReader.class);

	private final HttpServletRequest request;
	private final ActionMapping mapping;
	/**
	 * Filled on first use by either getParameterNames or getParameterAndAttributeNames, then
	 * returned by both.
	 */
	private List paramNames = null;

	/**
	 * Control parameters that take one value: if repeated in the request, only the first
	 * occurrence is used.
	 */
	private static final Set SINGLE_CARD_PARAMETERS;
	static {
		SINGLE_CARD_PARAMETERS = new HashSet();
		SINGLE_CARD_PARAMETERS.add("link");
		SINGLE_CARD_PARAMETERS.add("sp");
		SINGLE_CARD_PARAMETERS.add("moduleId");
		SINGLE_CARD_PARAMETERS.add("smc");
		SINGLE_CARD_PARAMETERS.add("com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY");
		SINGLE_CARD_PARAMETERS.add("nav");
		SINGLE_CARD_PARAMETERS.add("boxed");
		SINGLE_CARD_PARAMETERS.add("fllbck");
		SINGLE_CARD_PARAMETERS.add("so");
		SINGLE_CARD_PARAMETERS.add("ajax");
		SINGLE_CARD_PARAMETERS.add("ajaxRefresh");
		SINGLE_CARD_PARAMETERS.add("CRC");
	}
	/**
	 * Creates a new reader.
	 * 
	 * @param request
	 *            HTTP request.
	 * @param signer
	 *            signer to be used for decoding secured request parameters.
	 * @param signedParameters
	 *            set of parameters that must be signed; null means
	 *            "sign every parameter".
	 * @param mapping
	 *            action mapping used in log messages; may be null.
	 * @param urlCodec
	 *            URL codec implementation.
	 */
	public HttpRequestReader(HttpServletRequest request, RTXSigner signer, Set signedParameters, ActionMapping mapping, URLCodec urlCodec) {
		super(signer, signedParameters, urlCodec);
		if (request == null)
			throw new NullPointerException("request");
		this.request = request;
		this.mapping = mapping;
	}

	public Map extractParameters(Collection paramNames) throws WRSecurityException {
		logDebug("Extracting HTTP request parameters");
		Map params = super.extractParameters(paramNames);
		// Each value is logged abbreviated to WRGlobals.LOG_ABBREVIATE_WIDTH; arrays are rendered
		// by ArrayUtils.toString.
		if(LOG.isDebugEnabled())
			for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String msg = ArrayUtils.toString(entry.getValue(), "");
				logDebug(entry.getKey() + "=" + StringUtils.abbreviate(msg, WRGlobals.LOG_ABBREVIATE_WIDTH));
			}
		return params;
	}

	protected String getRequestPath() {
		String path = this.request.getRequestURI();
		// Strips the context path, e.g. URI "/app/page/x" with context "/app" gives "/page/x"; the
		// URI is not decoded.
		return StringUtils.removeStart(path, this.request.getContextPath());
	}

	protected Collection getParameterNames() {
		if (this.paramNames == null) {
			List paramNames = new ArrayList();
			paramNames.addAll(EnumerationUtils.toList(request.getParameterNames()));
			this.paramNames = paramNames;
		}
		return this.paramNames;
	}

	protected Collection getParameterAndAttributeNames() {
		if (this.paramNames == null) {
			List paramNames = new ArrayList();
			paramNames.addAll(EnumerationUtils.toList(request.getParameterNames()));
			// Attribute names follow parameter names, so a name present as both appears twice.
			paramNames.addAll(EnumerationUtils.toList(request.getAttributeNames()));
			this.paramNames = paramNames;
		}
		return this.paramNames;
	}

	protected Object getParameterValue(String name) {
		// An attribute, such as one set by FormHelper.propagateFormParameters, takes precedence
		// over a request parameter of the same name.
		Object attrValue = request.getAttribute(name);
		if (attrValue != null)
			return attrValue;
		String[] values = request.getParameterValues(name);
		// A null or empty array means the parameter is absent.
		if (ArrayUtils.isEmpty(values)) {
			return null;
		} else if (values.length > 1) {
			// link=a&link=b yields the deserialized "a", while x=1&x=2 yields the raw array
			// {"1","2"} without deserialization.
			if (SINGLE_CARD_PARAMETERS.contains(name))
				return Requests.deserializeValue(values[0]);
			return values;
		} else {
			return Requests.deserializeValue(values[0]);
		}
	}

	private void logDebug(String message) {
		if (LOG.isDebugEnabled()) {
			// The mapping is optional here, so the path prefix is left out when it is null.
			if (mapping != null)
				LOG.debug(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + message);
			else
				LOG.debug(LogHelper.getQualifier() + message);
		}
	}
}
