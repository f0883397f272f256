package com.cyderex.struts;

import com.cyderex.rtx.RTXException;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Request-level helper contract: building scoped page and session contexts, computing absolute URL
 * contexts, reading navigation data from a request, and handling BLOB paths.
 * extractQueryParameters expects an already decoded query string. encodeBLOBPath and
 * decodeBLOBPath form a pair: a path stored in the page context with the first is turned back with
 * the second, using the system URL codec. registerVirtualFile ties the file to the given session,
 * so its virtual path can be resolved in later requests of that session.
 */
public interface HttpRequestHelper {

	/**
	 * Builds a Map linking the page parameters and the current values
	 * of the scope variables in each one of these scopes:<br>
	 * - "request"<br>
	 * - "session"<br>
	 * - "application"<br>
	 * - "parameters" (name of the bind parameter/target scope variable name) 
	 * 
	 * @param request current HttpServletRequest
	 * @return a Map of parameter/property values
	 * @throws RTXException if an exception occurs
	 */
	public Map locatePageContext(HttpServletRequest request) throws RTXException;

	/**
	 * Builds a Map with the variables defined in the session scope, where
	 * the key is the variable name and the value is the variable local
	 * property descriptor.
	 *  
	 * @param request current HttpServletRequest
	 * @return a Map of variables
	 * @throws RTXException if an exception occurs
	 */
	public Map locateSessionContext(HttpServletRequest request) throws RTXException;

	/**
	 * Builds a Map with the variables defined in the session scope, where
	 * the key is the variable name and the value is the variable local
	 * property descriptor.
	 *  
	 * @param session current HttpSession
	 * @return a Map of variables
	 * @throws RTXException if an exception occurs
	 */
	public Map locateSessionContext(HttpSession session) throws RTXException;

	/**
	 * Returns the absolute (HTTP or HTTPS) URL context of the request.
	 * 
	 * @param ssl if true set the URL HTTPS.
	 * @param request the current HttpServletRequest.
	 * @return the absolute URL context.
	 * @throws RTXException
	 */
	public String getAbsoluteURLContext(boolean ssl, HttpServletRequest request) throws RTXException;

	/**
	 * Returns the absolute (HTTP or HTTPS) URL context
	 * 
	 * @param servletContext
	 * @param request
	 * @return the absolute URL context.
	 * @throws RTXException
	 */
	public String getAbsoluteURLContext(ServletContext servletContext, ServletRequest request) throws RTXException;

	/**
	 * Extracts parameters from a query string and stores them in a map.
	 * The query string must be already decoded.
	 * 
	 * @param queryString The query string.
	 * @return The extracted query parameters.
	 * @throws DecoderException If decoding fails.
	 */
	public Map extractQueryParameters(String queryString) throws DecoderException;

	/**
	 * Returns the value of the given name among the attributes or parameters of the request.
	 * 
	 * @param request the current HttpServletRequest
	 * @param parameterName parameter name
	 * @return the value of the parameter
	 */
	public String getRequestAttributeOrParameter(HttpServletRequest request, String parameterName);

	/**
	 * Returns the id of the link navigated by the request.
	 * 
	 * @param request the current HttpServletRequest
	 * @return the id of the navigated link
	 */
	public String getNavigatedLinkId(HttpServletRequest request);

	/**
	 * Computes the Start Page of the project.
	 * 
	 * @param request
	 * @return a String containing the RequestDispatcher URL for the Start Page.
	 */
	public String computeStartPage(HttpServletRequest request);

	/**
	 * Encodes a BLOB/Actlet path to be stored in the page context as scope variable value.<br>
	 * 
	 * @param path
	 *            path to encode
	 * @param urlCoder
	 *            URL codec of the system
	 * @return String encoded path
	 * @see #decodeBLOBPath(String, URLCodec)
	 */
	public String encodeBLOBPath(String path, URLCodec urlCoder);

	/**
	 * Decodes a BLOB/Actlet path to be rendered in the target page model.<br>
	 * 
	 * @param path
	 *            path to decode
	 * @param urlDecoder
	 *            URL decoder of the system
	 * @return String decoded path
	 * @see #encodeBLOBPath(String, URLCodec)
	 */
	public String decodeBLOBPath(String path, URLCodec urlDecoder);

	/**
	 * Registers a file as a BLOB, creating a virtual path for it to allow its retrieval in the future.<br>
	 * 
	 * @param file
	 *            BLOB {@link File}
	 * @param session
	 *            the current {@link HttpSession}
	 * @see #encodeBLOBPath(String, URLCodec)
	 */
	public void registerVirtualFile(File file, HttpSession session);

}
