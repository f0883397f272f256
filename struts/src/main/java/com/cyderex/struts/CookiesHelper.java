package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class CookiesHelper {

  /**
   * informs that the <code>User</code> changed by using cookies storages
   */
  public static final String USER_CHANGED_BY_COOKIES_KEY = "com.cyderex.struts.USER_CHANGED_BY_COOKIES";

  private static final Log LOG = LogFactory.getLog(CookiesHelper.class);

  private static final String DEFAULT_COOKIE_STORAGE_PROVIDER_ID = "userCredentials";

  private static final String ENCODING = "ISO-8859-1";

  /**
   * the map containing the cookies in the current request 
   */
  private static final String TEMP_COOKIE_MAP_KEY = "com.cyderex.struts.COOKIES";

  /**
   * flag that marks the requets in which cookies were already read
   */
  private static final String COOKIES_READ_KEY = "com.cyderex.struts.COOKIES_READ";

  /**
   * timeout entry
   */
  private static final String TIMEOUT_COOKIE_KEY = "TO";

  /**
   * force timeout flag entry
   */
  private static final String FORCE_TIMEOUT_COOKIE_KEY = "FT";

  /**
   * mapping from context parameter id to cookie entry name
   */
  private static final Map CTX_PARAM_TO_COOKIE_KEY_MAPPING;
  
  static {
    Map temp = new HashMap();
    temp.put("UserCtxParam", "U");
    temp.put("GroupCtxParam", "G");
    temp.put("LanguageISOCtxParam", "L");
    temp.put("CountryISOCtxParam", "C");
    CTX_PARAM_TO_COOKIE_KEY_MAPPING = Collections.unmodifiableMap(temp);
  }

  private CookiesHelper() {
  }

  /**
   * Gets the cookie with the given name, looking first at the cookies added
   * during the current request and then at the cookies sent with the request.
   * 
   * @param request the current request
   * @param cookieName the name of the cookie to search
   * @return the cookie with the specified name or null if the cookie could not be found
   */
  public static Cookie getCookie(HttpServletRequest request, String cookieName) {
    Map tempCookies = (Map)request.getAttribute(TEMP_COOKIE_MAP_KEY);
    Cookie cookie = tempCookies != null ? (Cookie)tempCookies.get(cookieName) : null;
    if(cookie != null)
      return cookie;
    // if the cookie was not added use the servlet container cookies
    Cookie[] cookies = request.getCookies();
    if (ArrayUtils.isEmpty(cookies))
      return null;
    for (int i = 0; i < cookies.length; i++) {
      if (cookieName.equals(cookies[i].getName()))
        return cookies[i];
    }
    return null;
  }
  
  /**
   * Adds the cookie to the response
   * @param cookie the cookie
   * @param request the current request
   * @param response the current response
   */
  public static void addCookie(Cookie cookie, HttpServletRequest request, HttpServletResponse response) {
    response.addCookie(cookie);
    Map tempCookies = (Map)request.getAttribute(TEMP_COOKIE_MAP_KEY);
    if(tempCookies == null) {
      tempCookies = new HashMap();
      request.setAttribute(TEMP_COOKIE_MAP_KEY, tempCookies);
    }
    tempCookies.put(cookie.getName(), cookie);
  }
  
  /**
   * Reads a cookie and return its value
   * @param request the current request
   * @param cookieName the cookie name
   * @return the cookie value
   */
  public static String getCookieValue(HttpServletRequest request, String cookieName) {
    try {  
      Cookie cookie = getCookie(request, cookieName);
      if(cookie == null)
        return null;
      // do not decode the clustered session ids
      if(cookieName.startsWith("APPSESSIONID"))
        return cookie.getValue();
      return decodeValue(cookie.getValue());
    }
    catch (Exception e) {
      // the error is not propagated to the caller
      new RTXException("Unable to read the wrSessionId from cookies", e);
      return null;
    }    
  }

  /**
   * Invalidates all cookies of the cookie storage providers
   *
   * @param request the current request 
   * @param response
   * @param rtx
   * @throws RTXException
   */
  public static void invalidateCookies(HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws RTXException {
    try {
      ModelService ms = rtx.getModelService();
      List providers = ms.getServiceDataProviderInfosByType("CookieStorageProvider");
      for (Iterator iterator = providers.iterator(); iterator.hasNext();) {
        Map info = (Map) iterator.next();
        String cookieName = (String)info.get("cookieName");
        Cookie cookie = getCookie(request, cookieName);
        if(cookie != null) {
          // remove the cookie by expiring it immediately
          cookie.setMaxAge(0);
          cookie.setValue("_BLANK_");
          setDomainAndPath(cookie, info, request, rtx);
          addCookie(cookie, request, response);
        }
      }
    }
    catch (Exception e) {
      throw new RTXException("Unable to invalidate cookies", e);
    }
  }
  
  /**
   * Set the given timeout (in minutes) to cookies
   * @param timeout the new timeout
   * @param request the current request
   * @param response the current response
   * @param rtx the current application
   * @throws RTXException 
   */
  public static void setCookiesTimeout(int timeout, HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws RTXException {
    try {
      timeout = timeout > -1 ? (timeout * 60) : timeout;
      ModelService ms = rtx.getModelService();
      List providers = ms.getServiceDataProviderInfosByType("CookieStorageProvider");
      for (Iterator iterator = providers.iterator(); iterator.hasNext();) {
        Map info = (Map) iterator.next();
        String cookieName = (String)info.get("cookieName");
        Cookie cookie = getCookie(request, cookieName);
        if(cookie != null) {
          CookieContent content = new CookieContent((String)info.get("encryptionKey"));
          content.read(cookie);
          // set the new timeout to the cookie
          // the content keeps minutes, as updateCookies reads them
          content.set(TIMEOUT_COOKIE_KEY, Integer.toString(timeout > -1 ? timeout / 60 : timeout));
          // remove the force timeout flag in any case
          content.set(FORCE_TIMEOUT_COOKIE_KEY, null);
          // update cookie
          content.write(cookie);
          // set the max age
          cookie.setMaxAge(timeout);
          setDomainAndPath(cookie, info, request, rtx);
          addCookie(cookie, request, response);  
        }
      }
    }
    catch (Exception e) {
      throw new RTXException("Unable to change cookies timeout", e);
    }
  }

  /**
   * Update cookies setting there the value of related session parameters
   *
   * @param forcePersistence the flag that forces a persistence of cookies
   * @param request the current request
   * @param response the current response 
   * @param rtx the current application 
   * @throws RTXException if an error occurs
   */
  public static void updateCookies(
      boolean forcePersistence, 
      HttpServletRequest request, 
      HttpServletResponse response, 
      RTXManager rtx)
        throws RTXException {
    try {
      ModelService ms = rtx.getModelService();
      MultiValueMap cookieGroups = new MultiValueMap();            
      List parameters = ms.getSessionParameters();
      for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
        ModelService.SessionParameter sp = (ModelService.SessionParameter) iterator.next();
        if(sp.cookieStorageProvider != null)
          cookieGroups.put(sp.cookieStorageProvider, sp);
      }
      // uses the default provider if forcePersistence is set and neither the
      // user nor the group parameter has its own cookie storage provider
      if(forcePersistence 
          && ms.getServiceDataProviderInfo(DEFAULT_COOKIE_STORAGE_PROVIDER_ID) != null) {
        ModelService.SessionParameter userSessionParam = ms.getSessionParameter("UserCtxParam");
        ModelService.SessionParameter groupSessionParam = ms.getSessionParameter("GroupCtxParam");
        if(userSessionParam.cookieStorageProvider == null 
            && groupSessionParam.cookieStorageProvider == null) {
          cookieGroups.put(DEFAULT_COOKIE_STORAGE_PROVIDER_ID, userSessionParam);
          cookieGroups.put(DEFAULT_COOKIE_STORAGE_PROVIDER_ID, groupSessionParam);
        }
      }
      Map sessionContext = (Map)request.getSession().getAttribute("com.cyderex.struts.SESSION_CONTEXT");
      if(sessionContext == null)
        sessionContext = Collections.EMPTY_MAP;
      for (Iterator iterator = cookieGroups.keySet().iterator(); iterator.hasNext();) {
        String cookieStorageProviderId = (String) iterator.next();
        Map info = ms.getServiceDataProviderInfo(cookieStorageProviderId);
        Collection ctxParameters = cookieGroups.getCollection(cookieStorageProviderId);
        if(forcePersistence) {
          // update the info in order to use the remember credentials timeout
          info = new HashMap(info);
          // uses the specific timeout set in the web application configuration
          int rememberMeTimeout = rtx.getConfiguration().getIntProperty("remember.credentials.timeout", 43200);
          info.put("timeout", Integer.toString(rememberMeTimeout));
          // set the force timeout flag
          info.put(FORCE_TIMEOUT_COOKIE_KEY, "T");
        }
        else if(StringUtils.isBlank((String)info.get("timeout"))) {
          // if the current timeout is not set uses the cookie timeout set in the web container properties definitions
          info = new HashMap(info);
          info.put("timeout", StringUtils.defaultIfEmpty(
              ms.getWebContainerProperty("defaultCookieTimeout"),
              "30"));
        }
        updateCookie(info, ctxParameters, sessionContext, request, response, rtx);
      }
    }
    catch (Exception e) {
      throw new RTXException("Unable to update cookies", e);
    }
  }

  /**
   * Updates a single cookie with session parameters values. If the cookie does not exist
   * a new cookie is created and added to the response
   * @param info
   * @param ctxParameters
   * @param sessionContext
   * @param request
   * @param response
   * @param rtx
   * @throws RTXException
   */
  private static void updateCookie(
      Map info, 
      Collection ctxParameters,
      Map sessionContext,
      HttpServletRequest request,
      HttpServletResponse response,
      RTXManager rtx)
        throws RTXException {
    String cookieName = (String)info.get("cookieName");
    try {
     // get the existing cookie, if any
     Cookie cookie = getCookie(request, cookieName);
     // read the cookie content
     CookieContent content = new CookieContent((String)info.get("encryptionKey"));
     content.read(cookie);
     // update content with current session parameter values
     for (Iterator iterator = ctxParameters.iterator(); iterator.hasNext();) {
       ModelService.SessionParameter sp = (ModelService.SessionParameter) iterator.next();
       // use as entry name an abbreviate string that represents the id
       String entryName = StringUtils.defaultIfEmpty((String)CTX_PARAM_TO_COOKIE_KEY_MAPPING.get(sp.id), sp.id);
       // update the value in the content, null values remove the entry
       Object value = sessionContext.get(sp.id);
       content.set(entryName, value);
     }
     // get timeout informations from current content and new one
     boolean forceTimeout = "T".equals(content.get(FORCE_TIMEOUT_COOKIE_KEY));
     int timeout = NumberUtils.toInt((String)content.get(TIMEOUT_COOKIE_KEY), -1);
     int infoTimeout = NumberUtils.toInt((String)info.get("timeout"), -1);
     // update the timeout if the new one cannot be ignored
     if(timeout <= 0 || timeout < infoTimeout)
       timeout = infoTimeout;
     else if(!forceTimeout && infoTimeout > 0 && infoTimeout < timeout)
       timeout = infoTimeout;
     // set new timeout
     content.set(TIMEOUT_COOKIE_KEY, Integer.toString(timeout));
     // set the force timeout flag only if the cookie should have a max timeout
     if(!forceTimeout)
       content.set(FORCE_TIMEOUT_COOKIE_KEY, info.get(FORCE_TIMEOUT_COOKIE_KEY));
     // create in case it did not exist
     if(cookie == null)
       cookie = new Cookie(cookieName, null);
     // write the content of the cookie
     content.write(cookie);
     // set the max age
     cookie.setMaxAge(timeout * 60);
     // set domain and path, then store the cookie into the request and the response
     setDomainAndPath(cookie, info, request, rtx);
     addCookie(cookie, request, response);
   } catch (Exception e) {
      throw new RTXException("Unable to update cookie " + cookieName, e);
    } 
  }

  private static void setDomainAndPath(Cookie cookie, Map info, HttpServletRequest request, RTXManager rtx) throws RTXException {
    // set domain and path
    String domain = (String)info.get("domain");
    String path = "/";
    if(StringUtils.isBlank(domain)) {
      path = rtx.getApplication().getConfiguration().getStringProperty("applicationContextPath");
      if(StringUtils.isBlank(path))
        path = request.getContextPath();
    }
    cookie.setPath(StringUtils.defaultIfEmpty(path, "/"));
    if(!StringUtils.isBlank(domain))
      cookie.setDomain(domain);
  }

  /**
   * Reads cookies filling related session parameters
   * @param request the current request
   * @param rtx the current application
   * @throws RTXException
   */
  public static void readCookies(HttpServletRequest request, RTXManager rtx) throws RTXException {
    try {
      // get the session context, falling back to the one stored in the HTTP session
      Map sessionContext = ThreadLocalContext.getSessionContext();
      if(sessionContext == null) {
        sessionContext = (Map)request.getSession().getAttribute("com.cyderex.struts.SESSION_CONTEXT");
      }
      if(sessionContext == null)
        return;
      // cookies are read only once per request and session context: the window context that
      // replaces a new session's context is filled too
      if(request.getAttribute(COOKIES_READ_KEY) == sessionContext)
        return;
      request.setAttribute(COOKIES_READ_KEY, sessionContext);
      ModelService ms = rtx.getModelService();
      MultiValueMap cookieGroups = new MultiValueMap();            
      List parameters = ms.getSessionParameters();
      for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
        ModelService.SessionParameter sp = (ModelService.SessionParameter) iterator.next();
        if(sp.cookieStorageProvider != null)
          cookieGroups.put(sp.cookieStorageProvider, sp);
      }
      // uses the default provider
      if(ms.getServiceDataProviderInfo(DEFAULT_COOKIE_STORAGE_PROVIDER_ID) != null) {
        ModelService.SessionParameter userSessionParam = ms.getSessionParameter("UserCtxParam");
        ModelService.SessionParameter groupSessionParam = ms.getSessionParameter("GroupCtxParam");
        if(userSessionParam.cookieStorageProvider == null 
            && groupSessionParam.cookieStorageProvider == null) {
          cookieGroups.put(DEFAULT_COOKIE_STORAGE_PROVIDER_ID, userSessionParam);
          cookieGroups.put(DEFAULT_COOKIE_STORAGE_PROVIDER_ID, groupSessionParam);
        }
      }
      for (Iterator iterator = cookieGroups.keySet().iterator(); iterator.hasNext();) {
        String cookieStorageProvider = (String) iterator.next();
        Map info = rtx.getModelService().getServiceDataProviderInfo(cookieStorageProvider);
        String cookieName = (String)info.get("cookieName");
        Cookie cookie = getCookie(request, cookieName);
        if(cookie != null) {
          Collection ctxParameters = cookieGroups.getCollection(cookieStorageProvider);
          readCookie(cookie, info, ctxParameters, sessionContext, request, rtx);
        }
      }
    }
    catch (Exception e) {
      throw new RTXException("Unable read cookies", e);
    }
  }

  /**
   * Reads the content of the cookie and update the related session parameters values
   *
   * @param cookie the cookie to read
   * @param info
   * @param ctxParameters
   * @param sessionContext the current session context to fill with cookie values
   * @param request
   * @param rtx the current application 
   * @throws RTXException
   */
  private static void readCookie(
      Cookie cookie, 
      Map info, 
      Collection ctxParameters, 
      Map sessionContext,
      HttpServletRequest request,
      RTXManager rtx) 
        throws RTXException {
    String cookieName = (String)info.get("cookieName");
    try {
      // read the cookie content
      CookieContent content = new CookieContent((String)info.get("encryptionKey"));
      content.read(cookie);
      // update session context with cookie values
      for (Iterator iterator = ctxParameters.iterator(); iterator.hasNext();) {
        ModelService.SessionParameter sp = (ModelService.SessionParameter) iterator.next();
        // use as entry name an abbreviate string that represents the id
        String entryName = StringUtils.defaultIfEmpty((String)CTX_PARAM_TO_COOKIE_KEY_MAPPING.get(sp.id), sp.id);
        // get the value from the content
        Object entryValue = content.get(entryName);
        if(entryValue != null) {
          // if the user or the current group changes, invalidate modules and create the flag needed to
          // notify the change event
          if(("UserCtxParam".equals(sp.id)
              || "GroupCtxParam".equals(sp.id))
            && !ObjectUtils.equals(sessionContext.get(sp.id), entryValue)) {
            request.setAttribute(USER_CHANGED_BY_COOKIES_KEY, Boolean.TRUE);
            AccessibleModules.invalidate(sessionContext);
          }
          // finally update the session context 
          sessionContext.put(sp.id, entryValue);
        }
      }
    }
    catch (Exception e) {
      throw new RTXException("Unable to read cookie " + cookieName, e);
    }
  }

  private static String encodeValue(String value) throws UnsupportedEncodingException {
    // encode the value in base 64
    value = new String(Base64.encodeBase64(value.getBytes(ENCODING)), ENCODING);
    // URL encode
    return URLEncoder.encode(value, ENCODING);
  }

  private static String decodeValue(String value) throws UnsupportedEncodingException {
    // URL decode
    value = URLDecoder.decode(value, ENCODING);
    // decodes in base64
    return new String(Base64.decodeBase64(value.getBytes(ENCODING)), ENCODING);
  }
  
  public static String getApplicationSessionId(HttpServletRequest request, RTXManager rtx) throws RTXException {
    String multiSessionId = BeanHelper.asString(request.getAttribute("msessionId"));
    Cookie cookie = getCookie(request, "APPSESSIONID" + StringUtils.defaultString(multiSessionId));
    String sessionId = cookie == null ? null : cookie.getValue();
    if(sessionId != null 
        && rtx.getApplication().getConfiguration().getBooleanProperty("clusteredDeploy")) {
      // drop the node suffix if exists
      sessionId = StringUtils.substringBeforeLast(sessionId, ".");
    }
    return sessionId;
  }
  
  public static void setApplicationSessionIdCookie(HttpServletRequest request, HttpServletResponse response, RTXManager rtx) throws RTXException {
    // set the current in memory session id to be serialized in a cookie 
    // do nothing if in memory session id is not set
    String appSessionId = BeanHelper.asString(request.getAttribute("com.cyderex.rtx.session.APP_SESSION_ID"));
    if(StringUtils.isBlank(appSessionId))
      return;

    // get multi session id if exists
    String multiSessionId = BeanHelper.asString(request.getAttribute("msessionId"));
    // generate cookie name valid for multiple application constraints
    String cookieName = "APPSESSIONID" + StringUtils.defaultString(multiSessionId);
    
    Cookie cookie = getCookie(request, cookieName);
    try {
      // set the session cookie
      // in case of clustered deployment
      if(rtx.getApplication().getConfiguration().getBooleanProperty("clusteredDeploy")) {
        // adds the cluster node id in the session id if the property is set 
        String clusterNode = rtx.getApplication().getConfiguration().getStringProperty("clusterNode");
        if(!StringUtils.isBlank(clusterNode))
          appSessionId = appSessionId + "." + clusterNode; 
      }
      // set the context path
      String path = rtx.getApplication().getConfiguration().getStringProperty("applicationContextPath");
      path = StringUtils.defaultIfEmpty(path, request.getContextPath());
      // create a new cookie if none exists, otherwise update the existing one
      if(cookie == null) {
        cookie = new Cookie(cookieName, appSessionId);
        // set the path
        cookie.setPath(path);
        // create a session cookie
        cookie.setMaxAge(-1);
      }
      else {
        cookie.setPath(path);
        cookie.setValue(appSessionId);                  
      }
      // store the cookie into the request and the response
      addCookie(cookie, request, response);
    } catch (Exception e) {
       throw new RTXException("Unable to create the APPSESSIONID cookie", e);
    } 
  }

  /**
   * Creates the callback cookie used to verify if these are enabled on the browser
   * 
   * @param request
   * @param response
   */
  public static void setCallbackCookie(HttpServletRequest request, HttpServletResponse response) {
    String cookieName = request.getParameter("cbck");
    if(StringUtils.isBlank(cookieName))
      return;
    // set the cookie 
    Cookie cookie = new Cookie(cookieName, "done");
    // do not store on filesystem: the cookie lasts as long as the browser session
    cookie.setMaxAge(-1);
    // set the root path
    cookie.setPath("/");
    // add to response
    response.addCookie(cookie);
  }
  
  /**
   * Represents the content of a cookie 
   */
  private static class CookieContent {
    private static final String ENTRY_SEP = "_$$_";
    private static final String TOKEN_SEP = "_=_";
    private static final String ARRAY_OPEN = "#[#";
    private static final String ARRAY_CLOSE = "#]#";
    
    private static final String IV_SEP = "_$$_";
    private static final String TRANSFORMATION = "AES/CTR/NoPadding"; 
    private static final String ALGHORITHM = "AES";
    private static final String PROVIDER = "SunJCE";
    private static final String MAC_ALGHORITHM = "HmacSHA256";
    private static final String CRC_TOKEN = ENTRY_SEP + "CRC" + TOKEN_SEP;
    
    // secret key length must be 128 bit (16 character)
    private final String encryptionKey;
    
    // cookie values
    private Map values = new LinkedHashMap();
    
    CookieContent(String encryptionKey) {
      // managed encryption key size is 128 bit. 16 characters.
      if(!StringUtils.isBlank(encryptionKey)) {
        if(encryptionKey.length() < 16)
          encryptionKey = StringUtils.rightPad(encryptionKey, 16, "0");
        else if(encryptionKey.length() > 16)
          encryptionKey = encryptionKey.substring(0, 16);
      }
      this.encryptionKey = StringUtils.defaultIfEmpty(encryptionKey, null);
    }
    
    /**
     * Sets a value to the given name
     *
     * @param key the key name of the value
     * @param value the value to set
     */
    public void set(String key, Object value) {
      if(value == null)
        this.values.remove(key);
      else
        this.values.put(key, value);
    }
    
    /**
     * Gets the value for the specified key name.
     *
     * @param key the key name of the value
     * @return the cookie value
     */
    public Object get(String key) {
      return this.values.get(key);
    }
    
    /**
     * Sets the content of the specified cookie
     * @param cookie the cookie to read
     * @throws Exception if an error occurs
     */
    public void read(Cookie cookie) throws Exception {
      // get cookie value if exists
      if(cookie != null) {
        String value = decodeValue(cookie.getValue());
        // if the encryption key is not null decrypt the content
        if(encryptionKey != null) {
          // ignore content without the initialization vector separator
          if(value.indexOf(ENTRY_SEP) == -1)
            return;
          try {
            // decrypt cookie
            String iv = StringUtils.substringBefore(value, ENTRY_SEP);
            value = StringUtils.substringAfter(value, ENTRY_SEP);
            value = decrypt(value, iv);
            // check the CRC code
            String crc = StringUtils.substringAfter(value, CRC_TOKEN);
            value = StringUtils.substringBefore(value, CRC_TOKEN);
            // if the CRC not is valid do not read the content
            if(!MessageDigest.isEqual(crc.getBytes(ENCODING), computeCRC(value).getBytes(ENCODING)))
              return;
          } catch (Exception e) {
            // the error is logged and the content is ignored
            LOG.error(
                "Unable to decrypt content of cookie '"+cookie.getName()+"'", e);
            return;
          }
        }
        // split by entry separator
        String[] tokens = StringUtils.splitByWholeSeparator(value, ENTRY_SEP);
        for (int i = 0; i < tokens.length; i++) {
          String[] entry = StringUtils.splitByWholeSeparator(tokens[i], TOKEN_SEP);
          if(entry.length == 2) {
            // check if value is an array
            String tokenValue = entry[1];
            if(tokenValue != null 
                && tokenValue.startsWith(ARRAY_OPEN) 
                && tokenValue.endsWith(ARRAY_CLOSE)){
              tokenValue = tokenValue.substring(ARRAY_OPEN.length(), 
                  tokenValue.length()-ARRAY_CLOSE.length());
              set(entry[0], StringUtils.split(tokenValue, ","));
            }
            else
              set(entry[0], tokenValue);
          }
        }
      }
    }
    
    /**
     * Writes the content of the cookie in the given cookie
     * @param cookie the cookie to write
     * @throws Exception if an error occurs
     */
    public void write(Cookie cookie) throws Exception {
      // create the value of the cookie
      StringBuffer sb = new StringBuffer();
      Iterator iterator = values.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        sb.append(entry.getKey()).append(TOKEN_SEP);
        // check if the cookie is an array
        if(entry.getValue() != null && entry.getValue().getClass().isArray()) {
          sb.append(ARRAY_OPEN);
          String value = StringUtils.join(BeanHelper.asObjectArray(entry.getValue()), ",");
          sb.append(value);
          sb.append(ARRAY_CLOSE);
        }
        else
          sb.append(entry.getValue());
        if(iterator.hasNext())
          sb.append(ENTRY_SEP);
      }
      String value = sb.toString();
      // encrypts if the encryption key is not null
      if(encryptionKey != null) {
        try {
          String iv = generateInitializationVector();
          // append the CRC value before encrypting
          value += CRC_TOKEN + computeCRC(value);
          value = encrypt(value, iv);
          value = iv + ENTRY_SEP + value;
        } catch (Exception e) {
          // the error is logged and the cookie is left unchanged
          LOG.error(
              "Unable to encrypt content for cookie '"+cookie.getName()+"'", e);
          return;
        }
      }
      // encode value
      value = encodeValue(value);
      // set value
      cookie.setValue(value);
    }

    private String generateInitializationVector() throws Exception {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
      SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(ENCODING), ALGHORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      AlgorithmParameters parameters = cipher.getParameters();
      IvParameterSpec spec = (IvParameterSpec) parameters.getParameterSpec(IvParameterSpec.class);
      return new String(Hex.encodeHex(spec.getIV()));
    }

    private String encrypt(String plainText, String initVector) throws Exception {      
      Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
      SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(ENCODING), ALGHORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Hex.decodeHex(initVector.toCharArray())));
      byte[] bytes = cipher.doFinal(plainText.getBytes(ENCODING));
      return new String(Hex.encodeHex(bytes));
    }

    private String decrypt(String cipherText, String initVector) throws Exception {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
      SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(ENCODING), ALGHORITHM);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Hex.decodeHex(initVector.toCharArray())));
      byte[] bytes = Hex.decodeHex(cipherText.toCharArray());
      return new String(cipher.doFinal(bytes), ENCODING);
    }

    /** A keyed code of every byte of the value, which nobody without the key can compute. */
    private String computeCRC(String value) throws Exception {
      Mac mac = Mac.getInstance(MAC_ALGHORITHM);
      mac.init(new SecretKeySpec(encryptionKey.getBytes(ENCODING), MAC_ALGHORITHM));
      return new String(Hex.encodeHex(mac.doFinal(value.getBytes(ENCODING))));
    }
    
    public String toString() {
      return values.toString();
    }
  }

}
