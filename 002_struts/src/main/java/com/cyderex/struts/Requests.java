package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.SecurityConfig;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.security.SeedSignerDecorator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility methods for servlet requests: protocol, host, port and context path
 * resolution, URI builder creation, value serialization, URI signers and
 * resource fingerprints.
 */
public final class Requests {

	/**
	 * The request attribute containing the original request path without
	 * context path. With old l&f it is possible to override servlet path
	 * attribute by pointing to different resources.
	 */
	protected static final String ORIGINAL_REQUEST_PATH_KEY = "com.cyderex.ORIGINAL_SERVLET_PATH";

	/**
	 * The request attribute containing the original request query string.
	 */
	protected static final String ORIGINAL_QUERY_STRING_KEY = "com.cyderex.ORIGINAL_QUERY_STRING";

	private static final int DEFAULT_PORT_HTTP = 80;

	private static final int DEFAULT_PORT_HTTPS = 443;

	private static final String HTTP = "http";

	private static final String HTTPS = "https";

	// prevent instantiation
	private Requests() {
	}

	/**
	 * Checks if the given request is in secure mode, either because the
	 * servlet container flags it as secure or because its scheme is https.
	 * 
	 * @param request
	 *            The servlet request
	 * @return true if the given servlet request has been allocated in secure
	 *         mode
	 */
	public static boolean isSecure(ServletRequest request) {
		if (request != null) {
			if (request.isSecure()) {
				return true;
			}

			// the request is not flagged as secure: check its scheme
			if (HTTPS.equalsIgnoreCase(request.getScheme())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the current port is important for the given protocol.
     *
	 * @param protocol The web protocol, http or https
	 * @param port The web port
	 * @return True if the port is required as part of the URL, false if it is
	 *         not
	 */
	public static boolean isPortRequired(String protocol, int port) {
		if (port == DEFAULT_PORT_HTTP && HTTP.equals(protocol)) {
			return false;
		} else if (port == DEFAULT_PORT_HTTPS && HTTPS.equals(protocol)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gets the protocol to use in URIs.
     *
	 * @param secure	true if the protocol to obtain must be the secure one, false otherwise
	 * @param servletContext The servlet context
	 * @param request The request
	 * @return The web protocol to use
	 */
	public static String getProtocol(boolean secure, ServletContext servletContext, ServletRequest request) {
		if (secure) {
			return HTTPS;
		}
		RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
		if (inferProtocolFromRequest(rtx) && isSecure(request)) {
			return HTTPS;
		}
		return HTTP;
	}

	/**
	 * Gets the host name to use in URIs.
     *
     * @param servletContext the servlet context
	 * @param request The request
	 * @return The host name to use
	 * @throws RTXException
	 */
	public static String getHost(ServletContext servletContext, ServletRequest request) throws RTXException {
		String hostName = (String) servletContext.getAttribute(WRGlobals.SERVER_NAME_KEY);
		if (StringUtils.isBlank(hostName)) {
			if (request instanceof HttpServletRequest) {
				// before using request.getServerName() method let's look for host header
				String headerHost = ((HttpServletRequest)request).getHeader("Host");
				hostName = StringUtils.defaultString(StringUtils.substringBeforeLast(headerHost, ":")).trim();
			} else if (request == null) {
				throw new RTXException("Missing application context attribute " + WRGlobals.SERVER_NAME_KEY);
			}

			if (StringUtils.isBlank(hostName)) {
				// getting host name from current request
				return request.getServerName();
			}
		}
		return hostName;
	}

	/**
	 * Gets the port number to use in URIs.
     *
	 * @param secure	true if the port number to obtain must be the secure one, false otherwise
	 * @param servletContext The servlet context
	 * @param request The request
	 * @return The port number to use
	 */
	public static int getPort(boolean secure, ServletContext servletContext, ServletRequest request) {
		RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
		if (inferPortFromRequest(rtx)) {
			return request.getServerPort();
		}
		if (!secure && inferProtocolFromRequest(rtx)) {
			secure = isSecure(request);
		}
		if (secure) {
			Integer port = (Integer) servletContext.getAttribute(WRGlobals.HTTPS_PORT_KEY);
			return port != null ? port.intValue() : DEFAULT_PORT_HTTPS;
		} else {
			Integer port = (Integer) servletContext.getAttribute(WRGlobals.HTTP_PORT_KEY);
			return port != null ? port.intValue() : DEFAULT_PORT_HTTP;
		}
	}

	/**
	 * Gets the context path to use in an URI.
     *
     * @param servletContext the servlet context
	 * @param request The servlet request
	 * @return The context path
	 * @throws RTXException
	 */
	public static String getContextPath(ServletContext servletContext, ServletRequest request) throws RTXException {
		String contextPath = (String) servletContext.getAttribute(WRGlobals.CONTEXT_PATH_KEY);
		if (StringUtils.isBlank(contextPath)) {
			if (request instanceof HttpServletRequest) {
				// getting context path from current request
				contextPath = ((HttpServletRequest) request).getContextPath();
			}

			if (request == null) {
				throw new RTXException("Missing application context attribute " + WRGlobals.CONTEXT_PATH_KEY);
			}
		}
		return StringUtils.removeEnd(contextPath, "/");
	}

	/**
	 * Sets the set of attributes in the given request.
     *
	 * @param request The servlet request
	 * @param attributes The map of attributes
	 * @throws RTXException If an unexpected error occurs
	 */
	public static void setAttributes(ServletRequest request, Map attributes) throws RTXException {
		for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getKey() != null) {
				try {
					// either set the attribute value if not null or remove it from the request
					if (entry.getValue() != null) {
						request.setAttribute((String) entry.getKey(), entry.getValue());
					} else if (request.getAttribute((String) entry.getKey()) != null) {
						request.removeAttribute((String) entry.getKey());
					}
				} catch (Exception e) {
					throw new RTXException("Unable to set request attribute " + entry.getKey() + "=" + entry.getValue(),
							e);
				}
			}
		}
	}

	/**
	 * Return the provided value object serialized in a single string. If the
	 * value object is a literal one, then the literal string representation
	 * will be returned (escaped if necessary). If the value object is a
	 * multi-value one such as an array or a list, then every item will be
	 * escaped and separated by the '_' character. This value is not intended to
	 * be displayed to application users, but for internal application usage,
	 * for instance for embedding in a form field and retrived later in
	 * operation chains.
	 * 
	 * @param value
	 *            The value object that is to be serialized
	 * @return The single-string serialization of the value object
	 */
	public static String serializeValue(Object value) {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			if (values.length > 0) {
				String[] serializedValues = new String[values.length];
				for (int j = 0; j < serializedValues.length; j++) {
					String jValue = ObjectUtils.toString(values[j]);
					serializedValues[j] = escapeValue(jValue);
				}
				return StringUtils.join(serializedValues, '_');
			}
		} else if (value instanceof Collection) {
			Collection collection = (Collection) value;
			String[] serializedValues = new String[collection.size()];
			int pos = 0;
			for (Iterator iter = collection.iterator(); iter.hasNext();) {
				String iValue = ObjectUtils.toString(iter.next());
				serializedValues[pos] = escapeValue(iValue);
				pos++;
			}
			return StringUtils.join(serializedValues, '_');
		} else if (value != null) {
			return escapeValue(value.toString());
		}

		return null;
	}

	// NOTE: ESCAPING CANNOT BE PERFORMED USING THE APACHE COMMONS ESCAPE
	// IMPLEMENTATION SINCE MISSORGANIZED APPLICATIONS MIGHT PERFORM THEIR OWN
	// DOUBLE ENCODING AND HOWEVER STRINGS CONTAINING '*' AND '_' MUST BE SAFELY
	// HANDLED. THEREFORE, THE '*' ESCAPING SCHEME MUST BE MANUALLY IMPLEMENTED.
	// IF ANALYSIS HAS TO BE DONE ON A MULTI-VALUE STRING, THEN THE
	// 'unescapeValue' METHOD MUST BE CALLED AND THEN MULTIPLE VALUES CAN BE
	// POST-PROCESSED
	private static String escapeValue(Object value) {
		if (value == null) {
			return null;
		} else {
			String s = value.toString();
			int length = s.length();
			StringBuffer buffer = new StringBuffer();
			buffer.ensureCapacity(length * 2);
			for (int i = 0; i < length; i++) {
				char c = s.charAt(i);
				if (c == '*' || c == '_') {
					buffer.append('*');
				}
				buffer.append(c);
			}
			return buffer.toString();
		}
	}

	/**
	 * This method performs the inverse operation of the
	 * {@link #serializeValue(Object)} method. Since it can return either a
	 * single value or an array of values, its returned type is Object. Clients
	 * must check both the array or not array case.
	 * 
	 * @param serializedValue
	 * @return The unserialized value or an array of values if the serialized
	 *         value contains multiple ones
	 */
	public static Object deserializeValue(String serializedValue) {
		if (serializedValue == null) {
			return serializedValue;
		}
		String[] unescapedValues = unescapeValue(serializedValue);
		if (unescapedValues.length == 1) {
			return unescapedValues[0];
		} else {
			return unescapedValues;
		}
	}

	/**
	 * Escaping multi-string values results in connected values either separated
	 * by '_' or, if the '*' and '_' characters are part of the input value, are
	 * preceded by the '*' escape character. This way, each candidate value may
	 * reference as much '*' escape characters as necessary.
	 * 
	 * @param value
	 * @return
	 */
	private static String[] unescapeValue(String value) {
		if (value == null) {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		} else {
			boolean escaping = false;
			int length = value.length();
			StringBuffer buffer = new StringBuffer();
			List values = new ArrayList();
			for (int j = 0; j < length; j++) {
				char c = value.charAt(j);
				if (escaping) {
					escaping = false;
					buffer.append(c);
				} else if (c == '*') {
					escaping = true;
				} else if (c == '_') {
					values.add(buffer.toString());
					buffer.setLength(0);
					// a dangling '_' character requires adding an empty string
					if (j == length - 1) {
						values.add("");
					}
				} else {
					buffer.append(c);
				}
			}
			// a value without separators, even an empty one, is a single value
			if (buffer.length() > 0 || values.isEmpty()) {
				values.add(buffer.toString());
				buffer.setLength(0);
			}
			return (String[]) values.toArray(new String[values.size()]);
		}
	}

	/**
	 * Returns a copy of the servlet request parameters as RTX Action parameters
	 * 
	 * @param request
	 *            the http request
	 */
	public static Map deserializeRequestParameters(HttpServletRequest request) {
		// extracting request parameters map
		Map deserializedParameters = new HashMap();
		String parameterName;
		Object parameterValue;
		for (Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
			parameterName = (String) parameterNames.nextElement();
			parameterValue = request.getParameter(parameterName);
			if (parameterValue != null && parameterValue instanceof String) {
				// converting request parameter to unserialized value
				deserializedParameters.put(parameterName, deserializeValue((String) parameterValue));
			} else {
				deserializedParameters.put(parameterName, parameterValue);
			}
		}
		return deserializedParameters;
	}

	/**
	 * Returns the URI signer configured for current application and user session. 
     * 
	 * @param request the request
	 * @param securityConfig the current application security configuration
     * @return the current application and user session URI signer
	 */
	public static RTXSigner getSigner(HttpServletRequest request, SecurityConfig securityConfig) {
		// checking for security being enabled
		if (!securityConfig.isEnabled()) {
			return null;
		}

		// initializing digest algorithm
		RTXSigner signer = securityConfig.getDigestSigner();
		// if digest of current session is required, then building a
		// session-specific signer
		if (securityConfig.isDigestWithSession()) {
			// validating request
			if (request == null) {
				throw new IllegalArgumentException("The given security configuration requires a valid request");
			} else {
				signer = new SeedSignerDecorator(StringUtils.defaultString(signer.getSeed()) + request.getSession().getId(), signer);
			}
		}		
		return signer;
	}

	/**
	 * Returns the URI signer configured for current application and user session. 
     * 
	 * @param sessionId current session id
	 * @param securityConfig the current application security configuration
     * @return the current application and user session URI signer
	 */
	public static RTXSigner getSigner(String sessionId, SecurityConfig securityConfig) {
		// checking for security being enabled
		if (!securityConfig.isEnabled()) {
			return null;
		}

		// initializing digest algorithm
		RTXSigner signer = securityConfig.getDigestSigner();
		// if digest of current session is required, then building a
		// session-specific signer
		if (securityConfig.isDigestWithSession()) {
			// validating session id
			if (sessionId == null) {
				throw new IllegalArgumentException("The given security configuration requires a valid session id");
			} else {
				signer = new SeedSignerDecorator(StringUtils.defaultString(signer.getSeed()) + sessionId, signer);
			}
		}		
		return signer;
	}

    /**
     * Creates a UriBuilder with default settings. 
     * 
     * @param servletContext the servlet context
     * 
     * @return the UriBuilder
     * @throws RTXException
     */
    public static UriBuilder newUriBuilder(ServletContext servletContext) throws RTXException {
        URLCodec urlCodecPrototype = (URLCodec) servletContext.getAttribute(WRGlobals.URL_CODEC_KEY);
        return new DefaultUriBuilder(new FastURLEncoder(urlCodecPrototype));
    }

	/**
	 * Creates a UriBuilder for secure requests as well.
	 * 
     * @param request the request
     * 
     * @return the UriBuilder
     * @throws RTXException
     */
    public static UriBuilder newUriBuilder(HttpServletRequest request) throws RTXException {
    	return newUriBuilder(request, isSecure(request));
	}

	/**
	 * Creates a UriBuilder. Even if the original request turns out to be
	 * secure, generated URIs are by default in the insecure form, i.e. http.
	 * Setting the 'secure' param to true will generate https URIs also if the 
	 * request is insecure. 
	 * 
     * @param request the request
     * @param secure true: the generated URIs use the https protocol, false: the generated URIs use the http protocol
     * 
     * @return the UriBuilder
     * @throws RTXException
     */
    public static UriBuilder newUriBuilder(HttpServletRequest request, boolean secure) throws RTXException {
        ServletContext sc = request.getSession().getServletContext();
        
        RTXManager rtx = (RTXManager) sc.getAttribute(WRGlobals.RTX_KEY);        
        boolean absolute = useAbsoluteUrl(rtx);
       	boolean hostAbsolute = !absolute && rtx.getConfiguration().getBooleanProperty("useHostAbsoluteUrl");
        
        boolean secureRequest = isSecure(request);
        
        if (hostAbsolute) {
        	secure |= secureRequest;
        }
        
        boolean changingProtocol = secureRequest != secure && !inferProtocolFromRequest(rtx);
        boolean forcingAbsolute = !hostAbsolute && (absolute || changingProtocol || Boolean.TRUE.equals(request.getAttribute(WRGlobals.USE_ABSOLUTE_URL_KEY)));
        if (hostAbsolute && changingProtocol && !isSecureProtocolSwitchEnabled(rtx) ) {
        	// an error occurs if one tries to build a host absolute url with a different protocol than original request's one
        	throw new RTXException(
        			"Unable to build URIs that change protocol when also limiting them to be host-absolute");
        }
                       
        // create the default Uri Builder
        URLCodec urlCodecPrototype = (URLCodec) sc.getAttribute(WRGlobals.URL_CODEC_KEY);
        UriBuilder baseUriBuilder = new DefaultUriBuilder(new FastURLEncoder(urlCodecPrototype));
        
        // decorate it with the Forcing Uri Builder for forcing absolute or host-absolute URIs
        UriBuilder builder = new ForcingUriBuilder(baseUriBuilder, forcingAbsolute, hostAbsolute);
        
        // setting protocol field
        builder.setProtocol(getProtocol(secure, sc, request));
        
        // setting host field
        builder.setHost(getHost(sc, request));
        
        // setting port field
        builder.setPort(getPort(secure, sc, request));
        
        // setting context path field
        builder.setContextPath(getContextPath(sc, request));
        
        return builder;
    }

    /**
     * Creates a UriBuilder to be used for redirecting the given request to
     * its secure form: an absolute https URI with the original request path
     * and query string parameters.
     *
     * @param request the request
     * @return the UriBuilder
     */
    public static UriBuilder newSecureRedirectUriBuilder(HttpServletRequest request) throws RTXException {
        ServletContext sc = request.getSession().getServletContext();
        
        URLCodec urlCodecPrototype = (URLCodec) sc.getAttribute(WRGlobals.URL_CODEC_KEY);
        UriBuilder builder = new DefaultUriBuilder(new FastURLEncoder(urlCodecPrototype));
        
        builder.setAbsolute(true);
        
        // setting protocol field
        builder.setProtocol(getProtocol(true, sc, request));
        
        // setting host field
        builder.setHost(getHost(sc, request));
        
        // setting port field
        builder.setPort(getPort(true, sc, request));
        
        // setting context path field
        builder.setContextPath(getContextPath(sc, request));
        
        // setting redirect path
        builder.setPath(StringUtils.defaultIfEmpty(
        		(String)request.getAttribute(ORIGINAL_REQUEST_PATH_KEY),
        		request.getServletPath()));
    	
        // extract original query string parameters that will be later added to the redirect uri
    	String queryString = StringUtils.defaultIfEmpty(
        		(String)request.getAttribute(ORIGINAL_QUERY_STRING_KEY),
        		request.getQueryString());
        if (!StringUtils.isBlank(queryString)) {
        	HttpRequestHelper httpRequestHelper = (HttpRequestHelper)sc.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);
        	try {
				builder.addParameters(httpRequestHelper.extractQueryParameters(queryString));
			} catch (Throwable e) {
				throw new RTXException("Unable to extract query string parameters", e);
			}
        }
        
        return builder;
    }
    
    /**
     * Add a resource fingerprint to the URI query string or path, if required and possible
     * 
     * @param uriBuilder the uri builder
     * @param path the resource path to fingerprint. This path is relative to the application root.
     *             e.g. for the resource /web/js/app.js deployed on myapp/WEB-ROOT/web/js/app.js, path is web/js/app.js
     *              
     * @param request the web container request
     * 
     */
    public static void addResourceFingerprint(UriBuilder uriBuilder, String path, HttpServletRequest request) {
    	ServletContext servletContext = request.getSession().getServletContext();        
        RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
        
        String fingerprint = getResourceFingerprint(path, request);
        if (fingerprint == null) {
            return;
        }
        
        String fingerprintPosition = rtx.getConfiguration().getStringProperty("fingerprintPosition", "query");
        
        if ("query".equals(fingerprintPosition)) {
            uriBuilder.addParameter("s", fingerprint);
        } else if ("path".equals(fingerprintPosition)) {                        
            uriBuilder.setPath("/wr-static/" + fingerprint + "/" + StringUtils.strip(path, "/"));
        }
    }
    
    /**
     * Compute a given resource fingerprint, using an internal cache or computing it if required.
     * Only resources outside the WEB-INF folder whose path is deeper than one level are fingerprinted.
     *  
     * @param path the resource path to fingerprint. This path is relative to the application root.
     *             e.g. for the resource /web/js/app.js deployed on myapp/WEB-ROOT/web/js/app.js, path is web/js/app.js
     * @param request the web container request
     *              
     * @return the fingerprint String, or null if unable to compute 
     *      
     */    
    public static String getResourceFingerprint(String path, HttpServletRequest request) {    	
    	path = StringUtils.strip(path, "/"); // 'web/js/app.js' instead of '/web/js/app.js'

	    if (!isFingerprintedPath(path, request)) {
       		return null;
       	}
    	
        ServletContext servletContext = request.getSession().getServletContext();
        
        // context attribute holding the cache of path fingerprints
        final String PATH_FINGERPRINTS_KEY = "com.cyderex.struts.Requests.PATH_FINGERPRINTS_KEY";
        
        URL resource = null;
        try {
        	resource = servletContext.getResource("/" + path);
		} catch (MalformedURLException e) {
			return null;
		}
        if (resource == null) {
			return null;
		}

        URLConnection resourceConn;
		try {
			resourceConn = resource.openConnection();
		} catch (IOException e) {
			return null;
		}
		
        synchronized (PATH_FINGERPRINTS_KEY) {
	        Map cache = (Map)servletContext.getAttribute(PATH_FINGERPRINTS_KEY);
	        if (cache == null) {
	            servletContext.setAttribute(PATH_FINGERPRINTS_KEY, cache = new HashMap());
	        }
	
	        Fingerprint fingerprint = (Fingerprint)cache.get(path);
	        if (fingerprint != null && resourceConn.getLastModified() > fingerprint.lastModified) {
	            cache.remove(path);
	            fingerprint = null;
	        }
	
	        if (fingerprint == null) { // compute and cache this fingerprint
	        	fingerprint = computeFingerprint(resourceConn);
	        }
	
	        if (fingerprint != null) {
	            cache.put(path, fingerprint);
	            return fingerprint.value;
	        } else {
	            return null;
	        }
	    }
    }
    
    // fingerprints only when enabled and for paths outside the WEB-INF root folder
    private static boolean isFingerprintedPath(String path, HttpServletRequest request) {
    	ServletContext servletContext = request.getSession().getServletContext();        
        RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
        
        boolean fingerprintEnabled = rtx.getConfiguration().getBooleanProperty("fingerprintEnabled", true);
        if (!fingerprintEnabled) {
            return false;
        }
        
    	String[] tokens = StringUtils.split(path, '/');
	    if (tokens.length > 1 && !"WEB-INF".equals(tokens[0])) {// compute only paths deeper than level 1
	        return true; 
	    }
	    
	    return false;
    }

	private static Fingerprint computeFingerprint(URLConnection resourceConn) {
		byte[] md5;
		
		try {
        	InputStream in = null;
        	try {
					in = resourceConn.getInputStream();
        		md5 = DigestUtils.md5(in);
			} finally {
				   IOUtils.closeQuietly(in);
			}
        } catch (Exception e) {
            return null;
        }
        			
		try {
	        String value = StringUtils.replaceChars(StringUtils.strip(new String(Base64.encodeBase64(md5), "ISO-8859-1"), "="), "/+", "-_");
	        long lastModified = resourceConn.getLastModified();
	                        
	    	return new Fingerprint(value, lastModified);
        } catch (Exception e) {
            return null;
        }
	}

	private static final class Fingerprint {
    	final String value;
    	final long lastModified;
    	
    	Fingerprint(String value, long lastModified) {
			this.value =value; 
			this.lastModified =lastModified; 
		}
    }

	/**
	 * Tells if the protocol must be inferred from the request.
     *
	 * @return True if the protocol should be inferred from the servlet request and not from the current page
	 */
	private static boolean inferProtocolFromRequest(RTXManager rtx) {
		return rtx.getConfiguration().getBooleanProperty("inferProtocolFromRequest", false);
	}

	/**
	 * Tells if the port must be inferred from the request.
     *
	 * @return True if the port should be inferred from the servlet request
	 */
	private static boolean inferPortFromRequest(RTXManager rtx) {
		return rtx.getConfiguration().getBooleanProperty("inferPortFromRequest", false);
	}

    /**
     * Tells if secure protocol switching is enabled.
     * 
     * @return true if secure protocol switching is enabled, false otherwise
     */
    private static boolean isSecureProtocolSwitchEnabled(RTXManager rtx) {
		return rtx.getConfiguration().getBooleanProperty("secure.protocol.switch.enabled");
	}
    
    /**
     * Tells if the generated URLs should be absolute.
     * 
     * @return true if URLs must be absolute, false otherwise
     */
    private static boolean useAbsoluteUrl(RTXManager rtx) {
    	try {
			return "true".equals(rtx.getModelService().getWebContainerProperty("useAbsoluteUrl"));
		} catch (Exception e) {
			return false; // property not available
		}
	}    
}
