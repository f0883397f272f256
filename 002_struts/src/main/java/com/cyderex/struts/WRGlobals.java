package com.cyderex.struts;

/**
 * Defines a set of constants used by the framework. Since these constants are
 * shared between the internal framework and the application code, these
 * constants can be reused by application developers and will be included in the
 * public javadoc documentation, in order to make it clear which constants are
 * stable public interface and which are internal to the web client framework.
 * 
 */
public class WRGlobals {

	/**
	 * Name of the cookie containing the application session id
	 */
	public static final String APP_SESSION_ID_COOKIE_NAME= "APPSESSIONID";
	/**
	 * Legacy name of the request button parameter prefix
	 */
	public static final String BUTTON_OLD_PREFIX = "button#";
	/**
	 * Name of the request button parameter prefix
	 */
	public static final String BUTTON_PREFIX = "button:";

	/**
	 * Name of cookie parameter in callback url
	 */
	public static final String CALLBACK_COOKIE_PARAM_NAME = "cbck";

	/**
	 * The application context attribute containing the context path to use in
	 * all generated URIs.
	 */
	public static final String CONTEXT_PATH_KEY = "com.cyderex.struts.CONTEXT_PATH";
	
	/**
	 * The session attribute containing current page id 
	 */
	public static final String CURRENT_PAGE_ID = "com.cyderex.rtx.CURRENT_PAGE_ID";

	/**
	 * The application context attribute containing the default application
	 * encoding. The application properties might override this value by setting
	 * a value for the RTXConstants.RTX_APPLICATION_ENCODING_KEY property.
	 */
	public static final String DEFAULT_APPLICATION_ENCODING_KEY = "com.cyderex.struts.DEFAULT_APPLICATION_ENCODING";

	/**
	 * The application context attribute containing the default server encoding.
	 * The application properties might override this value by setting a value
	 * for the RTXConstants.RTX_SERVER_ENCODING_KEY property.
	 */
	public static final String DEFAULT_SERVER_ENCODING_KEY = "com.cyderex.struts.DEFAULT_SERVER_ENCODING";

    /**
     * Value representing a null value in the URL digest
     */
    public static final String DIGEST_NULL_VALUE = "_";

    /**
     * Name of the internal parameter which represents the URL digest
     */
    public static final String DIGEST_PARAM_NAME = "CRC";
    
    /**
     * The application context attribute containing a FastURLEncoder prototype
     */
    public static final String FAST_URL_ENCODER_KEY= "com.cyderex.struts.FAST_URL_ENCODER";    
	
	/**
	 * Name of suffix appended to the name of bean fields used to store the
	 * current locale for value formatting/parsing purposes
	 */
	public static final String FIELD_LOCALE_SUFFIX = "_locale";

    /**
	 * Suffix of form bean to access fields.
	 */
	public static final String FORM_BEAN_SUFFIX = "FormBean";

	/**
	 * The request attribute containing the forward that will trigger the next
	 * rendering. If not set, then the normal struts forward will be used for
	 * rendering. This attribute exists so that the forwarding can be tuned at an
	 * operation level, for instance if performing purpouses such as JSON
	 * responses.
	 */
	public static final String FORWARD_KEY = "com.cyderex.struts.FORWARD";

	/**
	 * Forward to be used in general error pages, whenever an application
	 * exception occurs. This forward is also different from the one used for
	 * content modules, which might be opened as site areas independently from
	 * the login state (in order to create protected site areas, setup of paging
	 * and filtering content modules is required).
	 */
	public static final String GENERIC_ERROR_FORWARD = "genericError";

	/**
	 * Forward to be used in general login pages, whenever user tries to access
	 * to a protected area and is thus redirected to authentication unit.
	 */
	public static final String GENERIC_LOGIN_FORWARD = "genericLogin";

	/**
	 * The application context attribute containing the http port used by the
	 * current web server.
	 */
	public static final String HTTP_PORT_KEY = "com.cyderex.struts.HTTP_PORT";
	
    /**
     * The application context attribute containing an HttpRequestHelper prototype
     */
    public static final String HTTP_REQUEST_HELPER_KEY= "com.cyderex.struts.HTTP_REQUEST_HELPER";

	/**
	 * The application context attribute containing the https port used by the
	 * current web server.
	 */
	public static final String HTTPS_PORT_KEY = "com.cyderex.struts.HTTPS_PORT";
	
	/**
	 * The application context attribute containing the Http status Code.
	 */
	public static final String HTTP_STATUS_CODE = "httpStatusCode";

	/**
	 * The request attribute indicating whether the currently executing action
	 * is part of an operation chain.
	 */
	public static final String IN_OPERATION_CHAIN_KEY = "com.cyderex.struts.IN_OPERATION_CHAIN_KEY";

    /**
     * The session attribute containing last rendered page Uri. To be used in login
     * units and portals actions, which invoke as their execution continuatio the last
     * visited web application page. 
     */
    public static final String LAST_PAGE_KEY= "com.cyderex.struts.LAST_PAGE";

    /**
     * The session attribute containing last rendered page Uri
     */
    public static final String LAST_URL_KEY = "lastURL";
	
	/**
	 * The session attribute containing the current user's locale. Setting this
	 * attribute will cause any application formatting/parsing processing to
	 * deal with the specified locale.
	 */
	public static final String LOCALE_KEY = "com.cyderex.struts.LOCALE";

	/**
	 * This integer value defines the width in which to abbreviate log messages.
	 * Very long messages can be partially hidden using this configuration
	 * option.
	 */
	public static final int LOG_ABBREVIATE_WIDTH = 300;

	/**
	 * The key of the session attribute containing the forward parameter if any
	 * required for the authentication process. If the current authentication
	 * forward (typically performed by the login jsp page) has no forwrads, then
	 * this attribute can be used for storing the forward on which the
	 * authentication process is expected to continue. At the end of a
	 * successful login, this attribute will be removed and set as forward
	 * parameter in the login unit.
	 */
	public static final String LOGIN_FORWARD_PARAMETER_KEY = "LOGIN_FORWARD_PARAMETER";

    /**
     * Parameter passed from outside the application, with which the client can know
     * if multiple open sessions are supported
     */
    public static final String MULTI_SESSIONS= "com.cyderex.rtx.MULTI_SESSIONS";
    public static final String NEW_SESSION_PARAM_NAME = "newSession";
    /**
     * Session attribute where to multisession condition could be stored if need it
     * 
     */
    public static final String MULTI_SESSIONS_LAST_MODIFIED= "com.cyderex.rtx.MULTI_SESSIONS_LAST_MODIFIED";

    /**
	 * The application context attribute containing a map of all pages with all
	 * connected content modules, that is used for checking request multiplicity
	 * and code in multi-page clients.
	 */
	public static final String MULTI_PAGE_STATE = "com.cyderex.struts.MULTI_PAGE_STATE";

    /**
     * The attribute containing the operation context.
     */
    public static final String OPERATION_CONTEXT_KEY= "com.cyderex.struts.OPERATION_CONTEXT";

    /**
     * The request attribute indicating the page content webPage that will be
     * rendered as content of the current JSP page. This attribute is literal and 
     * is valued during the initialization stage of the JSP page, at the end of 
     * the initialization page flow when the web page descriptor is finally retrieved.
     */
    public static final String PAGE_CONTENT_JSP_KEY = "com.cyderex.struts.PAGE_CONTENT_JSP_KEY";

    /**
     * The request attribute indicating the page content webPage that will be
     * rendered as content of the current JSP page. This attribute is internal 
     * and is valued during the initialization stage of the JSP page, at the end of 
     * the initialization page flow when the web page descriptor is finally retrieved.
     */
    public static final String PAGE_CONTENT_URL_KEY = "com.cyderex.struts.PAGE_CONTENT_URL_KEY";

	/**
	 * The application context attribute containing the current web page
	 * context. If and operation chain is currently being processed, then it
	 * contains the context of the page at the beginning of the operation chain.
	 */
	public static final String PAGE_CONTEXT_KEY = "com.cyderex.struts.PAGE_CONTEXT";

	/**
	 * This constant represents the current active page
	 */
	public static final String PAGE_ID_KEY = "com.cyderex.struts.PAGE_ID";

	/**
	 * The request attribute telling that a redirect method must be used for
	 * rendering.
	 */
	public static final String REDIRECT_KEY = "com.cyderex.struts.REDIRECT";

    /**
     * Request attribute containing the uri path of resources common to all pages: images, css, js, etc.
     */
    public static final String RESOURCE_SERVLET_PATH_KEY = "RESOURCE_SERVLET_PATH";
	
	/**
	 * Forward to be used to present information about REST faults to the
	 * client.
	 */
	public static final String REST_FAULT_FORWARD = "restFault";
    
	/**
	 * If the request represents a REST application context, this attribute
	 * contains an instance of {@link RESTRegistry}.
	 */
	public static final String REST_MODE_KEY = "com.cyderex.struts.REST_MODE";
	
	public static final String RTX_APP_KEY = "com.cyderex.struts.APPLICATION";

	/**
	 * This constant represents the application context key which contains an
	 * {@link RTXManager} instance.
	 */
	public static final String RTX_KEY = "com.cyderex.struts.RTX";
    
    /**
     * The session attribute cached security check result 
     */
    public static final String SECURITY_CHECKED_KEY = "com.cyderex.struts.SECURITY_CHECKED_KEY";

	/**
	 * Suffix used for selective refresh.
	 */
	public static final String SELECTIVE_REFRESH_SUFFIX = "_sr";

	/**
	 * The application context attribute containing the host name to use in
	 * all generated URIs.
	 */
	public static final String SERVER_NAME_KEY = "com.cyderex.struts.SERVER_NAME";

	/**
	 * The session attribute containing the session scope entity mapped as part
	 * of the application context.
	 */
	public static final String SESSION_CONTEXT_KEY = "com.cyderex.struts.SESSION_CONTEXT";

	/**
	 * The key to the instance of {@link RTXSigner} configured to generate
	 * request signature.
	 */
	public static final String SIGNER_KEY = "com.cyderex.struts.SIGNER_KEY";

	/**
	 * Forward to be used to present information about SOAP faults to the WSDL
	 * client.
	 */
	public static final String SOAP_FAULT_FORWARD = "soapFault";

	/**
	 * If the request represents a WSDL application context, this attribute
	 * contains an instance of {@link SOAPRegistry}.
	 */
	public static final String SOAP_MODE_KEY = "com.cyderex.struts.SOAP_MODE";

	/**
	 * The application context attribute containing the instance of
	 * {@link URLCodec} configured for fast execution. The WebApplication is
	 * required to set this value.
	 */
	public static final String URL_CODEC_KEY = "com.cyderex.struts.URL_CODEC";

	/**
	 * Optional application level constant check that allows an application to
	 * customize/remap static web pages to another resource.
	 */
	public static final String URL_EXT_KEY = "com.cyderex.struts.URL_EXT_KEY";

	/**
	 * The request attribute which indicates that absolute URLs must be
	 * generated regardless of the specific context (i.e. not just for emails or
	 * pages in https mode).
	 */
	public static final String USE_ABSOLUTE_URL_KEY = "com.cyderex.struts.USE_ABSOLUTE_URL";

	public static final String USE_URL_FRAGMENT_KEY = "com.cyderex.struts.USE_URL_FRAGMENT_KEY";
    
	/**
	 * The application context attribute containing the absolute context URL,
	 * which is generated prior to HTTP request processing so that it is part of
	 * the generated WSDL documents.
	 */
	public static final String WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL_KEY = "com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL";

	/**
	 * The application context attribute containing the absolute context URL,
	 * which is generated prior to HTTP request processing so that it is part of
	 * the generated WSDL documents.
	 */
	public static final String WSDL_ABSOLUTE_CONTEXT_URL_KEY = "com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_URL";

	/**
	 * The application context attribute containing the absolute context URL,
	 * which is generated prior to HTTP request processing so that it is part of
	 * the generated WSDL documents.
	 */
	public static final String WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL_KEY = "com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL";

	/**
	 * The application context attribute containing the absolute context URL,
	 * which is generated prior to HTTP request processing so that it is part of
	 * the generated WSDL documents.
	 */
	public static final String WSDL_SECURE_ABSOLUTE_CONTEXT_URL_KEY = "com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_URL";
	
	/**
	 * This constant is used to check paging consistency in ModifyPageStateAction,
	 * indicating that a stateless request is being served.  
	 * This is called internal operation execution used by runfilter flow 
	 */
	public static final String STATELESS_REQUEST_KEY = "com.cyderex.rtx.STATELESS_REQUEST";
}
