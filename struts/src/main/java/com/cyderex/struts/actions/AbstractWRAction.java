package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXExpirationException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.Actions;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.HttpRequestReader;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.RequestSignatureBuilder;
import com.cyderex.struts.Requests;
import com.cyderex.struts.URLFragmentsHelper;
import com.cyderex.struts.UriBuilder;
import com.cyderex.struts.UriReader;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Base action class for CydeRex actions, which serves as the basis for other implementations.
 */
public abstract class AbstractWRAction extends Action {

  /**
   * The WR logger.
   */
  protected static final Log LOG = LogFactory.getLog(AbstractWRAction.class);

  /**
   * Window id used to wrap the page state of boxed requests in handleReachingFinalPage.
   */
  private static final String WRAPPER_WINDOW_ID = "TOP";

  private static final RTXPageActions IMPLICIT_PAGE_ACTIONS;

  static {
    // This is a single immutable instance shared by every implicit run. It has one empty list of
    // closed pages, opens no page, has no prepare step and has no window parameters.
    IMPLICIT_PAGE_ACTIONS = new RTXPageActions() {

      @SuppressWarnings("unchecked")
      public List getClosedPagesLists() {
        return Collections.singletonList(Collections.emptyList());
      }

      public boolean isClosedPagePrepare() {
        return false;
      }

      public String getOpenedPage() {
        return null;
      }

      public Map getWindowParams() {
        return null;
      }

    };
  }

  /**
   * Gets the id from the current navigation link used for the action invocation.<br>
   * The id of the navigation link correspond to the parameter of the {@link ActionMapping}.
   *
   * @param mapping The configuration information for the action
   * @return The name of the currently mapped action
   */
  protected String getId(ActionMapping mapping) {
    String retval = mapping.getParameter();

    // This is the same split that getModuleContext uses: "x_y" gives the id "x". An underscore at
    // index 0 does not split, and an empty parameter gives null.
    if ((retval != null) && (retval.indexOf("_") > 0)) {
      retval = StringUtils.substringBefore(retval, "_");
    }

    return StringUtils.defaultIfEmpty(retval, null);
  }

  /**
   * Gets the RTX application object from the servlet context.
   *
   * @return The RTX application
   */
  protected RTXApplication getRTXApplication() {
    // Returns null when the attribute has not been set on the servlet context.
    return (RTXApplication) getServlet().getServletContext().getAttribute("com.cyderex.struts.APPLICATION");
  }

  /**
   * Gets the RTX manager object from the servlet context.
   *
   * @return The RTX manager
   */
  protected RTXManager getRTXManager() {
    return (RTXManager) getServlet().getServletContext().getAttribute("com.cyderex.struts.RTX");
  }

  /**
   * Gets the HTTP request helper instance from the servlet context.
   *
   * @return The HTTP request helper
   */
  protected HttpRequestHelper getHttpRequestHelper() {
    return (HttpRequestHelper) getServlet().getServletContext()
        .getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
  }

  /**
   * Gets the RTX page context object from the HTTP servlet request object.<br>
   * The page context stores request attributes used at each page level (i.e. field values, etc.).<br>
   *
   * @param request The current HTTP request object
   * @return The RTX page context object
   * @throws RTXException If any RTX error occurs
   * @see com.cyderex.struts.HttpRequestHelper#locatePageContext(HttpServletRequest)
   */
  protected Map getPageContext(HttpServletRequest request) throws RTXException {
    return getHttpRequestHelper().locatePageContext(request);
  }

  /**
   * Gets the RTX session context object from the HTTP servlet request object.<br>
   * The session context stores session attributes (i.e. login status, session id, etc.).<br>
   *
   * @param request The current HTTP request object
   * @return The RTX session context object
   * @throws RTXException If any RTX error occurs
   * @see com.cyderex.struts.HttpRequestHelper#locateSessionContext(HttpServletRequest)
   */
  protected Map getSessionContext(HttpServletRequest request) throws RTXException {
    return getHttpRequestHelper().locateSessionContext(request);
  }

  /**
   * Creates a new request reader instance based on the current HTTP request and action mapping.<br>
   * The specific request reader implementation uses the corresponding RTX service instances to get signatures and
   * perform decryption when needed.
   *
   * @param request The current HTTP request object
   * @param secure Flag indicating whether the request must be signed or not
   * @param mapping The action mapping object, i.e. configuration information
   * @return The newly created request reader object
   * @throws RTXException If any RTX error occurs, i.e. issues in decrypting values
   */
  protected RequestReader newRequestReader(HttpServletRequest request, boolean secure, ActionMapping mapping)
      throws RTXException {
    RTXManager rtx = getRTXManager();
    ModelService ms = rtx.getModelService();
    URLCodec urlCodec = (URLCodec) getServlet().getServletContext().getAttribute("com.cyderex.struts.URL_CODEC");
    // When SECURITY_CHECKED_KEY is TRUE on the request, the reader gets no signer, even if secure
    // is true.
    if (!secure || Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SECURITY_CHECKED_KEY"))) {
      return new HttpRequestReader(request, null, null, mapping, urlCodec);
    } else {
      RTXSigner signer = Requests.getSigner(request, ms.getNavigationSecurityConfig(getId(mapping),
          getModuleContext(request, mapping)));
      Set signedParameters;
      if (signer != null) {
        if( RequestSignatureBuilder.isDebugEnabled() ) {
          RequestSignatureBuilder.debug("Check request signature for link: "
              + getHttpRequestHelper().getNavigatedLinkId(request) );
        }
        // Every incoming parameter name must be covered by the signature, except those Actions
        // marks as unsignable and "ajaxRefresh", which computeLastURL also strips. When no signer
        // is configured, the reader gets a null set.
        signedParameters = new HashSet(EnumerationUtils.toList(request.getParameterNames()));
        Actions.removeUnsignableParameters(signedParameters, rtx);
        signedParameters.remove("ajaxRefresh");
      } else {
        signedParameters = null;
      }
      return new HttpRequestReader(request, signer, signedParameters, mapping, urlCodec);
    }
  }

  /**
   * Creates a new URI reader instance based on a given URI and action mapping.<br>
   * The specific request reader implementation uses the corresponding RTX service instances to get signatures and
   * perform decryption when needed.
   *
   * @param uri The target URI from which parameters must be extracted
   * @param request The current HTTP request object
   * @param secure Flag indicating whether the request must be signed or not
   * @param mapping The action mapping object, i.e. configuration information
   * @return The newly created URI reader object
   * @throws RTXException If any RTX error occurs, i.e. issues in decrypting values
   */
  protected UriReader newUriReader(String uri, HttpServletRequest request, boolean secure, ActionMapping mapping)
      throws RTXException {
    RTXManager rtx = getRTXManager();
    ModelService ms = rtx.getModelService();
    URLCodec urlCodec = (URLCodec) getServlet().getServletContext().getAttribute("com.cyderex.struts.URL_CODEC");
    UriReader uriReader;
    // Unlike newRequestReader, SECURITY_CHECKED_KEY is not consulted here. The signed set comes
    // from the given URI's query string, not from the current request.
    if (secure) {
      RTXSigner signer = Requests.getSigner(request, ms.getNavigationSecurityConfig(getId(mapping),
          getModuleContext(request, mapping)));
      Set signedParameters;
      if (signer != null) {
        if( RequestSignatureBuilder.isDebugEnabled() ) {
          RequestSignatureBuilder.debug( "Check URI Signature: " + uri );
        }
        try {
          signedParameters = new HashSet(getHttpRequestHelper().extractQueryParameters(uri).keySet());
          Actions.removeUnsignableParameters(signedParameters, rtx);
        } catch (DecoderException e) {
          // The URI goes into the message so that a malformed query string can be traced.
          throw new RTXException("Unable to read query string parameters (" + uri + ")", e);
        }
        signedParameters.remove("ajaxRefresh");
      } else {
        signedParameters = null;
      }
      uriReader = new UriReader(uri, null, signer, signedParameters, urlCodec);
    } else {
      uriReader = new UriReader(uri, null, null, null, urlCodec);
    }
    return uriReader;
  }

  /**
   * Invalidates the current HTTP session, if any.
   *
   * @param request The current HTTP request object
   */
  protected void invalidateSession(HttpServletRequest request) {
    try {
      // getSession(false) avoids creating a session just to invalidate it. Failures, such as an
      // already invalidated session, are logged, not thrown.
      HttpSession session = request.getSession(false);

      if (session != null) {
        session.invalidate();
      }
    } catch (Exception e) {
      LOG.error("Unable to invalidate the user session", e);
    }
  }

  /**
   * Checks whether the request is generated from the same site or not. <br>
   * By default only requests from the same site are accepted and otherwise blocked, however this can be overriden by
   * setting the following two configuration properties.
   * <p>
   * <ul>
   * <li>checkRequestOrigin = false - Enables requests from different sites (origin check will be skipped).</li>
   * <li>checkRequestCSRFToken = false - Disables the CSRF token check</li>
   * </ul>
   * </p>
   * 
   * @param request The current HTTP request object
   * @param mapping The action mapping object, i.e. configuration information
   * @throws WRSecurityException If the request loses origin check or the synchronizer token is not found in the
   * request
   */
  protected void ensureSameSiteRequest(HttpServletRequest request, ActionMapping mapping) throws WRSecurityException {
    boolean checkOrigin = getRTXManager().getConfiguration().getBooleanProperty("checkRequestOrigin", true);
    boolean checkToken = getRTXManager().getConfiguration().getBooleanProperty("checkRequestCSRFToken", true);

    String failureReason = null;
    // The token is checked only after the origin passes. The session token is reset only on a
    // token failure, not on an origin failure. Both checks default to enabled when their property
    // is absent.
    if (checkOrigin && !Requests.isSameOrigin(request)) {
      failureReason = "different origin";
    } else if (checkToken && !Requests.hasValidSynchronizerToken(request)) {
      failureReason = "invalid token";
      Requests.resetSynchronizerToken(request); // reset token in session
    }

    if (failureReason != null) {
      logWarn("Blocked cross-site request from " + request.getRemoteAddr() + ": " + failureReason, null, mapping);

      // Both failure kinds produce the same message. The specific reason goes only to the warn
      // log, together with the client address.
      throw new WRSecurityException("Cross-site request forbidden").addHint("If you were filling in a form "
          + "you may try going back to the previous page and submit it again");
    }
  }

  /**
   * Gets the current module context information from the HTTP servlet request object or from the configuration
   * information.<br>
   * The module context uniquely identifies a module subcontext.
   *
   * @param request The servlet HTTP request object
   * @param mapping The configuration information for the current action
   * @return A {@link ModuleContext} object
   * @throws RTXException If any error occurs creating or retrieving the module context information
   */
  protected ModuleContext getModuleContext(HttpServletRequest request, ActionMapping mapping) throws RTXException {
    // Precedence is an "mc" request attribute, then an "mc" parameter, then the part of the
    // mapping parameter after its first underscore. An empty value skips straight to the mapping.
    Object retval = request.getAttribute("mc");

    if (retval == null) {
      retval = request.getParameter("mc");
    }

    ModuleContext moduleContext = null;

    if (retval instanceof ModuleContext) {
      moduleContext = (ModuleContext) retval;
    } else if ((retval != null) && !"".equals(retval)) {
      moduleContext = ModuleContext.provideNew(retval.toString(), getRTXManager());
    } else if (mapping != null) {
      String parameter = mapping.getParameter();

      if ((parameter != null) && (parameter.indexOf("_") > 0)) {
        // For a mapping parameter "x_y_z" this yields "y_z", while getId yields "x". An underscore
        // at index 0 is not a separator, so no module context is built from it.
        parameter = StringUtils.substringAfter(parameter, "_");
        moduleContext = ModuleContext.provideNew(parameter, getRTXManager());
      }
    }

    // The resolved context, null included, is stored back under "mc", so later calls in the same
    // request return the same instance without parsing again. Setting a null value has the same
    // effect as removing the attribute.
    request.setAttribute("mc", moduleContext);

    return moduleContext;
  }

  /**
   * Checks whether the current request is to be rendered as a boxed (frameless) or a full refresh content.
   *
   * @param localContext The local RTX context
   * @param request The current HTTP request object
   * @return True if the request id for boxed content, false otherwise
   * @throws RTXException If an RTX error occurs
   */
  protected boolean isBoxedRequest(Map localContext, HttpServletRequest request) throws RTXException {
    RTXManager rtx = getRTXManager();

    String boxedValue = getRequestAttributeOrParameter(request, "boxed");

    if (StringUtils.isEmpty(boxedValue)) {
      boxedValue = (String) localContext.get("boxed");
    }

    if (StringUtils.isEmpty(boxedValue)
        && !StringUtils.isBlank(rtx.getModelService().getProjectProperty("ajaxImplicitTopWindow"))) {
      boxedValue = Boolean.TRUE.toString();
    }

    // Any non-empty value counts as boxed, including "false". The request value wins over the
    // local context entry. A non-blank ajaxImplicitTopWindow project property makes every
    // otherwise unmarked request boxed.
    return !StringUtils.isEmpty(boxedValue);
  }

  /**
   * Computes the last called URI to be stored in the local context object.<br>
   * The resulting URI is signed if provided by the corresponding signer.
   *
   * @param localContext The local context
   * @param paramNames The set of parameter names to be included in the URI
   * @param hostAbsolute The value to be set as for host absolutenes of the resulting URI
   * @param mapping The configuration information for the current action
   * @param form The current form object
   * @param request The current HTTP servlet request object
   * @return The last URI
   * @throws EncoderException If an error occurs encoding the URI values or pattern
   * @throws RTXException If an RTX error occur reading the parameters from the local context
   */
  protected String computeLastURL(Map localContext, Collection paramNames, boolean hostAbsolute, ActionMapping mapping,
      ActionForm form, HttpServletRequest request) throws EncoderException, RTXException {
    RTXManager rtx = getRTXManager();
    Map params = new HashMap(localContext.size());

    // Each listed name contributes its own value and its "<name>.prev" companion from the local
    // context, e.g. "x" and "x.prev". Null values are left out.
    for (Iterator i = paramNames.iterator(); i.hasNext();) {
      String pageParamName = (String) i.next();
      Object pageParamValue = localContext.get(pageParamName);

      if (pageParamValue != null) {
        params.put(pageParamName, pageParamValue);
      }
      Object pageParamPrevValue = localContext
          .get(pageParamName + ".prev");
      if (pageParamPrevValue != null) {
        params.put(pageParamName + ".prev", pageParamPrevValue);
      }
    }

    String linkId = BeanHelper.asString(localContext.get("link"));
    String navId = BeanHelper.asString(localContext.get("nav"));
    boolean linkIdRequired = false;
    String pageId = BeanHelper.asString(localContext.get("com.cyderex.rtx.PAGE"));
    // The link and nav ids stay in the URL only when asked for by the target page, by its master
    // page in the stored module context, or by a non-blank session attribute keyed by the link id.
    // With a blank page id they are always dropped.
    if (!StringUtils.isBlank(pageId)) {
      /* check if the target page requires sticky linkids */
      linkIdRequired = rtx.getParameterService(pageId).isLinkIdRequired();
      if (!linkIdRequired) {
        ModuleContext mc = (ModuleContext) localContext.get("mc");
        RTXPageService mPageService = rtx.getPageService(pageId).getMasterPageService(mc);
        if (mPageService != null) {
          /* check if the master page requires sticky lindids */
          linkIdRequired = rtx.getParameterService(mPageService.getId()).isLinkIdRequired();
        }
      }
      if (!linkIdRequired) {
        /* check if source page requires sticky linkids */
        HttpSession httpSession = request.getSession(false);
        // The session is read with getSession(false), so building the URL never creates one.
        // Without a session, the source page check counts as false.
        if (httpSession != null) {
          linkIdRequired = !StringUtils.isBlank(BeanHelper.asString(httpSession.getAttribute(linkId)));
        }
      }
    }
    if (linkIdRequired) {
      params.put("link", linkId);
      params.put("nav", navId);
    } else {
      params.remove("link");
      params.remove("nav");
    }

    ModelService ms = rtx.getModelService();
    Set linkPreservedParameters = ms.getLinkPreservedParameters();
    // Link-preserved parameters are applied after the page parameters, so their local context
    // values replace entries with the same name.
    for (Iterator iterator = linkPreservedParameters.iterator(); iterator.hasNext();) {
      String paramName = (String) iterator.next();
      Object value = localContext.get(paramName);
      if (value != null) {
        params.put(paramName, value);
      }
    }
    
    // "mc" is always put, even when it is null.
    params.put("mc", localContext.get("mc"));
    
    // The property is a comma-separated list of names. Each named parameter present on the
    // incoming request is copied as is, overriding earlier entries. For example, "a,b" copies
    // whichever of a and b the request carries.
    String parameterNames = rtx.getConfiguration().getStringProperty("crossRedirectRequestParameters");
    if (!StringUtils.isBlank(parameterNames)) {
      String[] tokens = StringUtils.split(parameterNames, ",");
      for (int tokenIndex = 0; tokenIndex < tokens.length; tokenIndex++) {
        Object value = request.getParameter(tokens[tokenIndex]);
        if (value != null) {
          params.put(tokens[tokenIndex], value);
        }
      }
    }

    // ajaxRefresh is never carried into the last URL. This matches the readers, which leave it out
    // of the signed set.
    params.remove("ajaxRefresh");
    SubContextManagerService subContextManager = (SubContextManagerService) rtx.getService(
        "_subContextManager", SubContextManagerService.class);
    // For an always-valid context, a fallback key that points into this model is dropped. Such a
    // key has the prefix "<modelId>.", e.g. "m.sv" for model id "m". Keys for other models are
    // kept.
    if (subContextManager.isContextAlwaysValid(localContext)) {
      String fallbackSiteViewKey = (String) params.get("fllbck");
      if ((fallbackSiteViewKey != null)
          && fallbackSiteViewKey.startsWith(ms.getModelId() + ".")) {
        params.remove("fllbck");
      }
    }
    if (!StringUtils.isBlank(request.getParameter("cbck"))) {
      params.put("cbck", request.getParameter("cbck"));
    }
    // msid is read from the request, attribute first, not from the local context. It is put even
    // when it is null.
    if (rtx.getModelService().getLinkPreservedParameters().contains("msid")) {
      params.put("msid", getHttpRequestHelper().getRequestAttributeOrParameter(
          request, "msid"));
    }
    String targetId = getId(mapping);
    ServletContext servletContext = this.servlet.getServletContext();
    boolean secure = Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.USE_SECURE_SCHEMA"));
    UriBuilder lastURL = Requests.newUriBuilder(request, secure);
    RTXSigner signer = Requests.getSigner(request, ms.getNavigationSecurityConfig(getId(mapping),
        getModuleContext(request, mapping)));
    // With a signer, the signed names are the target's declared parameters for the stored module
    // context, not the keys of params.
    if (signer != null) {
      lastURL.setSigner(new DefaultUriSigner(signer, false));
      ModuleContext mc = (ModuleContext) localContext.get("mc");
      lastURL.setSignedParameters(Actions.getParameterNames(targetId, mc, rtx));
    }

    boolean autoRedirect = (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REDIRECT")));
    // The URL-fragment path is used only for automatic redirects with fragments enabled. Otherwise
    // the path is the model URL name, or the target id, plus the extension, e.g. "p" + ".do" =
    // "p.do".
    if (autoRedirect
        && Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY"))) {
      lastURL.setAbsolute(true);
      lastURL.setPath(URLFragmentsHelper.computePath(targetId, servletContext, getSessionContext(request), params));
    } else {
      if (isBoxedRequest(localContext, request)) {
        lastURL.setAbsolute(true);
      }
      lastURL.setPath(StringUtils.defaultIfEmpty(rtx.getModelService().getURLName(targetId), targetId)
          + getURLExtension(servletContext));
    }
    // hostAbsolute is applied independently of the absolute flag set above.
    lastURL.setHostAbsolute(hostAbsolute);
    lastURL.addParameters(params);
    return lastURL.build();
  }

  /**
   * Gets the given servlet context's global configuration URL extension setting.
   *
   * @param servletContext The servlet context from which attributes are retrieved
   * @return The current servlet context URL extension
   */
  protected String getURLExtension(ServletContext servletContext) {
    String urlExt = (String) servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY");
    // A missing or empty URL_EXT_KEY attribute falls back to ".do".
    return StringUtils.defaultIfEmpty(urlExt, ".do");
  }

  /**
   * Gets the value of an HTTP servlet request attribute or parameter.
   *
   * @param request The HTTP servlet request object
   * @param name The attribute/parameter name
   * @return The attribute or the parameter value
   */
  protected String getRequestAttributeOrParameter(HttpServletRequest request, String name) {
    return getHttpRequestHelper().getRequestAttributeOrParameter(request, name);
  }

  /**
   * Handles subcontext changes when navigating.
   *
   * @param linkId The linkId triggered during the navigation
   * @param serviceId The ID referring an HTTP service instance registered in RTX.
   * @param moduleContext The current module context
   * @param localContext The local RTX context
   * @param sessionContext The session RTX context
   * @throws RTXException If an RTX error occurs
   */
  protected void handleSubContextChanges(String linkId, String serviceId, ModuleContext moduleContext,
      Map localContext, Map sessionContext) throws RTXException {
    RTXManager rtx = getRTXManager();

    SubContextManagerService manager = (SubContextManagerService) rtx.getService("_subContextManager",
        SubContextManagerService.class);
    // An invalid context throws RTXExpirationException before any sub context is touched. The
    // exception carries the current "fllbck" value as the fallback destination.
    if (manager.isContextValid(localContext, sessionContext)) {
      if (manager.isContextAlwaysValid(localContext)) {
        RTXService service = rtx.getService(serviceId);
        String containerId = null;
        // An operation unit is replaced by its "<id>.params" service, which is the one checked for
        // a parent container id below.
        if (service instanceof RTXOperationUnitService) {
          service = rtx.getService(serviceId + ".params");
        }
        if (service instanceof RTXPageService) {
          containerId = ((RTXPageService) service).getParentContainerId();
        } else if (service instanceof RTXOperationContextService) {
          containerId = ((RTXOperationContextService) service).getParentContainerId();
        }
        if (containerId != null) {
          ModelService ms = rtx.getModelService();
          String siteViewId = ms.getAncestorSiteView(containerId);
          if (siteViewId != null) { // update the fallback destination
            // The key has the form "<modelId>.<siteViewId>", the same prefix that computeLastURL
            // tests for.
            localContext.put("fllbck", ms.getModelId() + "." + siteViewId);
          }
        }
      }
    } else {
      throw new RTXExpirationException("Request references an invalid or expired session",
          (String) localContext.get("fllbck"));
    }
    boolean fixSubContexts;
    // Redirect, "impl" and validation-failed links never reset sub contexts. These are the same
    // suffixes that handlePageActions skips.
    if ((linkId != null)
        && (linkId.endsWith(".redirect") || linkId
            .endsWith("impl") || linkId.endsWith("validation-failed"))) {
      fixSubContexts = false;
    } else if (StringUtils.isBlank(linkId) && (serviceId != null)) {
      String landmarkLinkId = serviceId + ".link";
      fixSubContexts = rtx.serviceExists(landmarkLinkId)
          && rtx.getLinkService(landmarkLinkId).getLinkInfo().isLandmarkLink();
    } else if (!StringUtils.isBlank(linkId)) {
      fixSubContexts = rtx.getLinkService(linkId).getLinkInfo().isLandmarkLink();
    } else {
      fixSubContexts = false;
    }
    if (fixSubContexts) {
      // All sub contexts are discarded first. Those named by the module context are reopened only
      // when the service's parent module matches the context's parent module.
      manager.discardAllSubContexts(localContext, sessionContext);
      if ((moduleContext != null) && !moduleContext.isEmpty()) {
        String parentModuleId = null;
        RTXService service = rtx.getService(serviceId);
        if (service.getManager().serviceExists(
            service.getId() + ".params")) {
          parentModuleId = service.getManager().getParameterService(service.getId()).getParentModuleId();
        }
        if ((parentModuleId != null) && parentModuleId.equals(moduleContext.getParentModuleId())) {
          // The context value is split on dots and each step is opened in order, e.g. "a.b" opens
          // a and then b.
          String[] moduleContextSteps = StringUtils.split(moduleContext.getContextValue("."), '.');
          for (int i = 0; i < moduleContextSteps.length; i++) {
            manager.openSubContext(ScopedId.of(moduleContextSteps[i]), null, localContext, sessionContext);
          }
        }
      }
    }
  }

  /**
   * Executes the actions associated with the specified link.
   *
   * @param linkId The id of the navigation link
   * @param companionLinkId The id of the corresponding (single/multi page) link
   * @param moduleContext The module contect object
   * @param localContext The local RTX context
   * @param sessionContext The session RTX context
   * @throws RTXException If an RTX error occurs
   */
  protected void handlePageActions(String linkId, String companionLinkId, ModuleContext moduleContext, Map localContext,
      Map sessionContext) throws RTXException {
    // Null or empty link ids, redirects, "impl" links and validation-failed links run no page
    // actions.
    if (StringUtils.isEmpty(linkId) || linkId.endsWith(".redirect")
        || linkId.endsWith("impl")
        || linkId.endsWith("validation-failed")) {
      return;
    }
    RTXManager rtx = getRTXManager();
    RTXLinkService linkService = rtx.getLinkService(linkId);
    RTXPageActions pageActions = linkService.getPageActions();
    if (pageActions != null) {
      MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
          "_multiPageManager", MultiPageManagerService.class);
      multiPageManager.executeActions(pageActions, moduleContext, localContext, sessionContext);
      // The local context must hold HTTP_SERVLET_REQUEST. sp, smc, ajax and ajaxRefresh are copied
      // to request attributes so the request reflects the state after the actions ran.
      HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");
      request.setAttribute("sp", localContext.get("sp"));
      request.setAttribute("smc", localContext.get("smc"));
      request.setAttribute("ajax", localContext.get("ajax"));
      request.setAttribute("ajaxRefresh", localContext.get("ajaxRefresh"));
    }
  }

  /**
   * Executes the implict (auto-start) actions associated with a page.
   *
   * @param pageId The id of the page
   * @param moduleContext The module contect object
   * @param localContext The local RTX context
   * @param sessionContext The session RTX context
   * @throws RTXException If an RTX error occurs
   */
  protected void handleImplicitPageActions(String pageId, ModuleContext moduleContext, Map localContext,
      Map sessionContext) throws RTXException {
    RTXManager rtx = getRTXManager();

    MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
        "_multiPageManager", MultiPageManagerService.class);
    multiPageManager.executeActions(IMPLICIT_PAGE_ACTIONS, moduleContext, localContext, sessionContext);
    // Shells opened while the implicit actions run are rolled back right after.
    multiPageManager.roolbackAllShells(localContext, sessionContext);
    HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");
    request.setAttribute("sp", localContext.get("sp"));
    request.setAttribute("smc", localContext.get("smc"));
    request.setAttribute("ajax", localContext.get("ajax"));
    request.setAttribute("ajaxRefresh", localContext.get("ajaxRefresh"));
  }

  /**
   * Executes the implict (auto-start) actions associated with a page that has been closed due to validation failure.
   *
   * @param moduleContext The module contect object
   * @param localContext The local RTX context
   * @param sessionContext The session RTX context
   * @throws RTXException If an RTX error occurs
   */
  protected void handleValidationFailedPageActions(ModuleContext moduleContext, Map localContext, Map sessionContext)
      throws RTXException {
    RTXManager rtx = getRTXManager();

    MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
        "_multiPageManager", MultiPageManagerService.class);
    // Unlike handleImplicitPageActions, no shells are rolled back here and no request attributes
    // are refreshed.
    multiPageManager.executeActions(IMPLICIT_PAGE_ACTIONS, moduleContext, localContext, sessionContext);
  }

  /**
   * Restores sub contexts information from the provided local context and session context.
   *
   * @param localContext The local RTX context from which subcontext information is restored
   * @param sessionContext The session RTX context
   * @throws RTXException If an RTX error occurs
   */
  protected void restoreSubContexts(Map localContext, Map sessionContext) throws RTXException {
    RTXManager rtx = getRTXManager();

    SubContextManagerService manager = (SubContextManagerService) rtx.getService("_subContextManager",
        SubContextManagerService.class);
    // The link id is captured before the rollback and written back afterwards. The entry therefore
    // holds the current link, whatever the rollback leaves there.
    String linkId = (String) localContext.get("link");
    manager.rollbackAllSubContexts(localContext, sessionContext);
    localContext.put("link", linkId);
    HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");
    request.setAttribute("sp", localContext.get("sp"));
    request.setAttribute("smc", localContext.get("smc"));
    request.setAttribute("ajax", localContext.get("ajax"));
    request.setAttribute("ajaxRefresh", localContext.get("ajaxRefresh"));
  }

  /**
   * Updates page containers when navigation reaches a final page.
   *
   * @param pageService The service of the reached page
   * @param moduleContext The current module context
   * @param localContext The local RTX context
   * @param sessionContext The session RTX context
   * @return A {@link com.cyderex.rtx.core.MultiPageManagerService.MultiPageState} instance
   * @throws RTXException If an RTX error occurs
   */
  protected MultiPageManagerService.MultiPageState handleReachingFinalPage(RTXPageService pageService,
      ModuleContext moduleContext, Map localContext, Map sessionContext) throws RTXException {
    RTXManager rtx = getRTXManager();

    HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");

    SubContextManagerService subContextManager = (SubContextManagerService) rtx.getService(
        "_subContextManager", SubContextManagerService.class);
    // reachDestination runs before the page reference is resolved and the navigation is completed.
    subContextManager.reachDestination(localContext, sessionContext);

    ScopedId pageRef = ScopedId.of(pageService.getId(), moduleContext);
    // The default reference is the page in the given module context. A master page uses the actual
    // target from the local context when it is set. Otherwise a target stored as a request
    // attribute takes over, for master and non-master pages alike.
    if (pageService.isMasterPageService()
        && (localContext.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF") != null)) {
      pageRef = (ScopedId) localContext.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
    } else if (request.getAttribute("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF") != null) {
      pageRef = (ScopedId) request.getAttribute("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
    }
    MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
        "_multiPageManager", MultiPageManagerService.class);
    MultiPageManagerService.MultiPageState pageChanges = multiPageManager.completeNavigation(pageRef, localContext,
        sessionContext);
    request.setAttribute("sp", localContext.get("sp"));
    request.setAttribute("smc", localContext.get("smc"));
    request.setAttribute("ajax", localContext.get("ajax"));
    request.setAttribute("ajaxRefresh", localContext.get("ajaxRefresh"));

    // For boxed requests, the page state is wrapped in the "TOP" window.
    if (isBoxedRequest(localContext, request)) {
      pageChanges = multiPageManager.wrapMultiPage(pageChanges, ScopedId.of(WRAPPER_WINDOW_ID));
    }

    return pageChanges;
  }

  /**
   * Prepares a string to be logged being or not an array.
   *
   * @param value The object holding descriptive information
   * @param abbreviateWidth The integer maximum lenght
   * @return A string which can be truncated
   */
  protected final String computeLogMessage(Object value, int abbreviateWidth) {
    String str = null;

    if (value instanceof Object[]) {
      List list = new ArrayList();
      Object[] values = (Object[]) value;
      int length = 0;

      // The length check runs before each element, so the element that crosses abbreviateWidth is
      // still added and later ones are dropped. With width 10 and elements "abcdef", "ghij",
      // "xyz", the running lengths are 6 and then 10, so "xyz" is skipped and the join is "abcdef,
      // ghij". The ", " separators are not counted.
      for (int i = 0; (i < values.length) && (length < abbreviateWidth); i++) {
        Object v = values[i];
        String s = ObjectUtils.toString(v);

        length += s.length();

        list.add(s);
      }

      str = StringUtils.join(list, ", ");
    } else if (value instanceof Collection) {
      List list = new ArrayList();
      Collection values = (Collection) value;
      int length = 0;

      for (Iterator i = values.iterator(); i.hasNext() && (length < abbreviateWidth);) {
        Object v = i.next();
        String s = ObjectUtils.toString(v);

        length += s.length();

        list.add(s);
      }

      str = StringUtils.join(list, ", ");
    }

    if (str != null) {
      // Commons Lang abbreviate throws IllegalArgumentException when abbreviateWidth is below 4,
      // whatever the string length. In the example, "abcdef, ghij" (12 chars) becomes "abcdef,..."
      // and then "[abcdef,...]", so a bracketed result can be two characters longer than
      // abbreviateWidth. An empty array or collection yields "[]".
      str = StringUtils.abbreviate(str, abbreviateWidth);
      return "[" + str + "]";
    } else {
      // Neither an array nor a collection: null becomes "" and anything else its toString(), cut
      // to abbreviateWidth.
      return StringUtils.abbreviate(ObjectUtils.toString(value), abbreviateWidth);
    }
  }

  /**
   * Gets the URL path corresponding to a navigation target id.
   *
   * @param moduleId The module id representing an HTML page
   * @return The URL path to which the corresponding servlet is mapped
   * @throws RTXException If an RTX error occurs while retrieving area/module information from the navigation info
   */
  protected String getPath(String moduleId) throws RTXException {
    RTXManager mgr = this.getRTXManager();
    String urlName = mgr.getModelService().getURLName(moduleId);

    // A non-blank URL name wins. Otherwise an area returns its id. Any other module gets its URL
    // name if that is non-empty, so a whitespace-only name is kept, and else its id.
    if (!StringUtils.isBlank(urlName)) {
      return urlName;
    } else {
      ModelService ms = mgr.getModelService();

      if (ms.isArea(moduleId)) {
        return moduleId;
      } else {
        return StringUtils.defaultIfEmpty(ms.getURLName(moduleId), moduleId);
      }
    }
  }

  /**
   * Stores the IP of the client, followed by the session id if a session exists, in the local context.
   *
   * @param localContext The local RTX context
   * @param request The HTTP request object
   */
  protected void storeRemoteAddress(Map localContext, HttpServletRequest request) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(StringUtils.defaultString(request.getRemoteAddr()));
    HttpSession session = request.getSession(false);
    if (session != null) {
      buffer.append(',');
      buffer.append(session.getId());
    }
    localContext.put("com.cyderex.rtx.REMOTE_ADDRESS", buffer.toString());
  }

  /**
   * Updates the session context.<br>
   * This includes renewing the HTTP session when requested, registering virtual files and updating cookies.
   *
   * @param localContext The local RTX context
   * @param request The HTTP request object
   * @param response The HTTP response object
   * @return Whether a redirection must be done after updating the session contect or not
   * @throws RTXException If an RTX error occurs
   */
  @SuppressWarnings("unchecked")
  protected boolean updateSessionContext(Map localContext, HttpServletRequest request, HttpServletResponse response)
      throws RTXException {
    RTXManager rtx = getRTXManager();

    // RENEW_SESSION is removed from the local context, so a renewal request is acted on only once.
    // A session created in this same request is not renewed.
    if (Boolean.TRUE.equals(localContext.remove("RENEW_SESSION"))) {
      HttpSession currentSession = request.getSession(false);
      if ((currentSession != null) && !currentSession.isNew()) {
        try {
          // The thread-local flag covers the whole copy, invalidate and recreate sequence. It is
          // cleared in finally, also when one of these steps throws.
          ThreadLocalContext.setValue("RENEW_SESSION", Boolean.TRUE);
          Map attributes = new HashMap();
          // Attributes are copied into a map and removed from the old session before it is
          // invalidated, then set on the new session. The new session keeps the same attributes
          // under a new id.
          for (Enumeration e = currentSession.getAttributeNames(); e.hasMoreElements();) {
            String attrName = (String) e.nextElement();
            attributes.put(attrName, currentSession.getAttribute(attrName));
            currentSession.removeAttribute(attrName);
          }
          currentSession.invalidate();
          HttpSession newSession = request.getSession(true);
          // The thread-local session id is moved to the new session's id.
          ThreadLocalContext.setSessionId(newSession.getId());
          for (Iterator iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            newSession.setAttribute((String) entry.getKey(), entry.getValue());
          }
        } finally {
          ThreadLocalContext.setValue("RENEW_SESSION", null);
        }
      }
    }

    registerVirtualFiles(localContext, request);

    // REMEMBER_CREDENTIAL is consumed here and forces cookie persistence.
    boolean forcePersistence = Boolean.TRUE.equals(localContext.remove("com.cyderex.rtx.REMEMBER_CREDENTIAL"));

    CookiesHelper.updateCookies(forcePersistence, request, response, rtx);

    CookiesHelper.setApplicationSessionIdCookie(request, response, rtx);

    // Returns false on every path.
    return false;
  }

  /**
   * Performs cleaning operations over the session context.<br>
   * This is basically composed by invalidating a user session upon user logout, or removing the form beans from the
   * HTTP session when the session must be cleared.
   *
   * @param localContext The local RTX context
   * @param sessionContext The session RTX context
   * @param request The HTTP request object
   * @param response The HTTP response object
   * @return Whether a redirection must be done or not
   * @throws RTXException If an RTX error occurs
   */
  protected boolean cleanupSessionContext(Map localContext, Map sessionContext, HttpServletRequest request,
      HttpServletResponse response) throws RTXException {
    boolean redirect = false;

    // INVALIDATE_SESSION wins over CLEAR_SESSION, and only invalidation asks for a redirect.
    if (Boolean.TRUE.equals(localContext.get("INVALIDATE_SESSION"))) {
      redirect = true;

      RTXManager rtx = getRTXManager();
      String appSessionId = (String) sessionContext.get("com.cyderex.rtx.session.APP_SESSION_ID");
      // With an application session id and a session manager, the manager invalidates that
      // session. Otherwise the HTTP session is invalidated directly.
      if (!StringUtils.isBlank(appSessionId) && (rtx.getApplication().getSessionManager() != null)) {
        rtx.getApplication().getSessionManager().invalidateSession(appSessionId);
      } else {
        invalidateSession(request);
      }

      CookiesHelper.invalidateCookies(request, response, rtx);
    } else if (Boolean.TRUE.equals(localContext.get("CLEAR_SESSION"))) {
      HttpSession session = request.getSession(false);
      if (session != null) {
        // Names ending in "FormBean" are collected first and removed after the enumeration ends,
        // so the session is not changed while it is being enumerated.
        Set toRemove = new HashSet();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
          String key = (String) e.nextElement();
          if (key.endsWith("FormBean")) {
            toRemove.add(key);
          }
        }
        for (Iterator iter = toRemove.iterator(); iter.hasNext();) {
          session.removeAttribute((String) iter.next());
        }
      }
      AccessibleModules.invalidate(sessionContext);
      CookiesHelper.setCookiesTimeout(-1, request, response, this.getRTXManager());
    }
    // Both flags are removed in every case, so they never carry over to later processing.
    localContext.remove("CLEAR_SESSION");
    localContext.remove("INVALIDATE_SESSION");

    return redirect;
  }

  /**
   * Retrieves the virtual files generated during the http request from the local request context and stores them
   * within the http session context.
   *
   * @param localContext The local context containing the virtual file ids created during the current request
   * @param request The current HttpServletRequest
   */
  @SuppressWarnings("unchecked")
  protected void registerVirtualFiles(Map localContext, HttpServletRequest request) {
    Set virtualFiles = (Set) localContext.get("com.cyderex.rtx.VIRTUAL_FILES");
    if ((virtualFiles != null) && !virtualFiles.isEmpty()) {
      // getSession() creates a session, but only when there are virtual files to record.
      HttpSession session = request.getSession();
      Set sessionVirtualFiles = (Set) session.getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
      if (sessionVirtualFiles == null) {
        sessionVirtualFiles = new HashSet();
      }
      // Files are merged into any set already in the session, and duplicates collapse. The
      // attribute is set again even when the set was read from the session.
      sessionVirtualFiles.addAll(virtualFiles);
      session.setAttribute("com.cyderex.rtx.VIRTUAL_FILES", sessionVirtualFiles);
    }
  }

  /**
   * Logs a debug message.
   *
   * @param message The message to be logged
   * @param mapping The configuration information for the current action
   */
  protected void logDebug(String message, ActionMapping mapping) {
    // The level check avoids building the prefixed message when the level is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(getLogQualifier(mapping) + message);
    }
  }

  /**
   * Logs a trace message.
   *
   * @param message The message to be logged
   * @param mapping The configuration information for the current action
   */
  protected void logTrace(String message, ActionMapping mapping) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(getLogQualifier(mapping) + message);
    }
  }

  /**
   * Logs an info message.
   *
   * @param message The message to be logged
   * @param mapping The configuration information for the current action
   */
  protected void logInfo(String message, ActionMapping mapping) {
    if (LOG.isInfoEnabled()) {
      LOG.info(getLogQualifier(mapping) + message);
    }
  }

  /**
   * Logs an warn message.
   *
   * @param message The message to be logged
   * @param throwable The throwable object containing descriptive information about the exception to be logged
   * @param mapping The configuration information for the current action
   */
  protected void logWarn(String message, Throwable throwable, ActionMapping mapping) {
    if (LOG.isWarnEnabled()) {
      LOG.warn(getLogQualifier(mapping) + message, throwable);
    }
  }

  /**
   * Logs an error message.
   *
   * @param message The message to be logged
   * @param throwable The throwable object containing descriptive information about the exception to be logged
   * @param mapping The configuration information for the current action
   */
  protected void logError(String message, Throwable throwable, ActionMapping mapping) {
    if (LOG.isErrorEnabled()) {
      LOG.error(getLogQualifier(mapping) + message, throwable);
    }
  }

  /**
   * Generates a log prefix from the current action mapping path.
   *
   * @param mapping The configuration information for the current action
   * @return The current logging qualifier
   */
  protected String getLogQualifier(ActionMapping mapping) {
    // The prefix is the LogHelper qualifier followed by the mapping path in brackets; "Q" and "/p"
    // give "Q[/p]". A null qualifier shows as "null".
    return LogHelper.getQualifier() + '[' + mapping.getPath() + ']';
  }

}
