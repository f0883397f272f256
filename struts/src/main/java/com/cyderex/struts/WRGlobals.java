/*
 * Holds the constants shared across the package: attribute keys, most in a "com.cyderex.struts."
 * namespace and a few in "com.cyderex.rtx.", plus bare parameter, forward and cookie names. Every
 * constant is a String except LOG_ABBREVIATE_WIDTH. URLFragmentsHelper reads the manager, the
 * request helper, the URL codec and the extension from servlet-context attributes under RTX_KEY,
 * HTTP_REQUEST_HELPER_KEY, URL_CODEC_KEY and URL_EXT_KEY, so these must be set before requests are
 * resolved. Changing a value changes the key for every reader and writer at once, so stored data
 * under the old key is no longer found.
 */
package com.cyderex.struts;

/**
 * The class holds only static final fields and no state, and it keeps the implicit public
 * constructor.
 */
public class WRGlobals {

	public static final String APP_SESSION_ID_COOKIE_NAME = "APPSESSIONID";

	/**
	 * The old and current button prefixes differ only in their last character, '#' versus ':'.
	 */
	public static final String BUTTON_OLD_PREFIX = "button#";

	public static final String BUTTON_PREFIX = "button:";

	public static final String CALLBACK_COOKIE_PARAM_NAME = "cbck";

	public static final String CONTEXT_PATH_KEY = "com.cyderex.struts.CONTEXT_PATH";

	/**
	 * This key, MULTI_SESSION and STATELESS_REQUEST_KEY use the "com.cyderex.rtx." namespace,
	 * while most other keys use "com.cyderex.struts.".
	 */
	public static final String CURRENT_PAGE_ID = "com.cyderex.rtx.CURRENT_PAGE_ID";

	public static final String CSRF_TOKEN_PARAM_NAME = "CSRFToken";

	public static final String DEFAULT_APPLICATION_ENCODING_KEY = "com.cyderex.struts.DEFAULT_APPLICATION_ENCODING";

	public static final String DEFAULT_SERVER_ENCODING_KEY = "com.cyderex.struts.DEFAULT_SERVER_ENCODING";

	/**
	 * "_" is distinct from the "-" placeholder that URLFragmentsHelper writes for empty fragments.
	 */
	public static final String DIGEST_NULL_VALUE = "_";

	public static final String DIGEST_PARAM_NAME = "CRC";

	public static final String FAST_URL_ENCODER_KEY = "com.cyderex.struts.FAST_URL_ENCODER";

	public static final String FIELD_LOCALE_SUFFIX = "_locale";

	public static final String FORM_BEAN_SUFFIX = "FormBean";

	public static final String FORWARD_KEY = "com.cyderex.struts.FORWARD";

	public static final String GENERIC_ERROR_FORWARD = "genericError";

	public static final String GENERIC_LOGIN_FORWARD = "genericLogin";

	public static final String HTTP_PORT_KEY = "com.cyderex.struts.HTTP_PORT";

	/**
	 * The value stored here is cast to HttpRequestHelper, and processRequest uses it to locate the
	 * session context that receives the decoded application fragments.
	 */
	public static final String HTTP_REQUEST_HELPER_KEY = "com.cyderex.struts.HTTP_REQUEST_HELPER";

	public static final String HTTPS_PORT_KEY = "com.cyderex.struts.HTTPS_PORT";

	public static final String HTTP_STATUS_CODE = "httpStatusCode";

	public static final String IN_OPERATION_CHAIN_KEY = "com.cyderex.struts.IN_OPERATION_CHAIN_KEY";

	public static final String LAST_PAGE_KEY = "com.cyderex.struts.LAST_PAGE";

	public static final String LAST_URL_KEY = "lastURL";

	public static final String LOCALE_KEY = "com.cyderex.struts.LOCALE";

	/**
	 * This is the only int constant in the class.
	 */
	public static final int LOG_ABBREVIATE_WIDTH = 300;

	public static final String LOGIN_FORWARD_PARAMETER_KEY = "LOGIN_FORWARD_PARAMETER";

	public static final String MULTI_PAGE_STATE = "com.cyderex.struts.MULTI_PAGE_STATE";

	public static final String MULTI_SESSION = "com.cyderex.rtx.MULTI_SESSION";

	public static final String NEW_SESSION_PARAM_NAME = "newSession";

	public static final String OPERATION_CONTEXT_KEY = "com.cyderex.struts.OPERATION_CONTEXT";

	public static final String PAGE_CONTENT_JSP_KEY = "com.cyderex.struts.PAGE_CONTENT_JSP_KEY";

	public static final String PAGE_CONTENT_URL_KEY = "com.cyderex.struts.PAGE_CONTENT_URL_KEY";

	public static final String PAGE_CONTEXT_KEY = "com.cyderex.struts.PAGE_CONTEXT";

	public static final String PAGE_ID_KEY = "com.cyderex.struts.PAGE_ID";

	public static final String REDIRECT_KEY = "com.cyderex.struts.REDIRECT";

	public static final String RESOURCE_SERVLET_PATH_KEY = "RESOURCE_SERVLET_PATH";

	public static final String REST_FAULT_FORWARD = "restFault";

	public static final String REST_MODE_KEY = "com.cyderex.struts.REST_MODE";

	public static final String RTX_APP_KEY = "com.cyderex.struts.APPLICATION";

	/**
	 * The value stored here is cast to RTXManager. processRequest also tries the session's servlet
	 * context when the given one lacks this attribute, and returns null if neither has it.
	 */
	public static final String RTX_KEY = "com.cyderex.struts.RTX";

	public static final String SECURITY_CHECKED_KEY = "com.cyderex.struts.SECURITY_CHECKED_KEY";

	public static final String SELECTIVE_REFRESH_SUFFIX = "_sr";

	public static final String SERVER_NAME_KEY = "com.cyderex.struts.SERVER_NAME";

	public static final String SESSION_CONTEXT_KEY = "com.cyderex.struts.SESSION_CONTEXT";

	public static final String SIGNER_KEY = "com.cyderex.struts.SIGNER_KEY";

	public static final String SOAP_FAULT_FORWARD = "soapFault";

	public static final String SOAP_MODE_KEY = "com.cyderex.struts.SOAP_MODE";

	/**
	 * The value stored here is cast to URLCodec, and processRequest decodes every fragment that is
	 * not blank and not "-" with it.
	 */
	public static final String URL_CODEC_KEY = "com.cyderex.struts.URL_CODEC";

	/**
	 * Holds the URL extension. When it is missing or empty, ".do" is used, and target paths
	 * without the extension get it appended.
	 */
	public static final String URL_EXT_KEY = "com.cyderex.struts.URL_EXT_KEY";

	public static final String USE_ABSOLUTE_URL_KEY = "com.cyderex.struts.USE_ABSOLUTE_URL";
	
	public static final String USE_URL_FRAGMENT_KEY = "com.cyderex.struts.USE_URL_FRAGMENT_KEY";

	public static final String WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL_KEY = "com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL";

	public static final String WSDL_ABSOLUTE_CONTEXT_URL_KEY = "com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_URL";

	public static final String WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL_KEY = "com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL";

	public static final String WSDL_SECURE_ABSOLUTE_CONTEXT_URL_KEY = "com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_URL";

	public static final String STATELESS_REQUEST_KEY = "com.cyderex.rtx.STATELESS_REQUEST";

}
