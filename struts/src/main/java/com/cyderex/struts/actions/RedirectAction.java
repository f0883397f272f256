/*
 * Carries a navigation jump between site views across an HTTP redirect and replays it on the
 * landing request. When an operation has put a RedirectInfo into its execution context, execute
 * fills that object with the values to carry and answers with a redirect to the wr_redirect path,
 * whose orig query parameter holds the object's id. The object itself reaches the next request
 * through the session entry that RedirectInfo.register writes. On that next request there is no
 * operation context, so handleRedirect reads orig, looks the object up under "WR_SHARED." plus the
 * id, publishes its parameters as the context-init request attribute and then forwards or
 * redirects to the resolved page. A rollback mode reuses the same path to return to the state
 * captured before a jump.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.struts.Actions;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RedirectAction extends AbstractWRAction {

  public static final String CONTEXT_INIT_KEY = "com.cyderex.rtx.CONTEXT_INIT";
  public static final String LAST_REDIRECT_INFO = "com.cyderex.rtx.LAST_REDIRECT_INFO";
  public final static String REDIRECT_ORIG_KEY = "orig";
  public static final String ACTION_PATH = "wr_redirect";
  /**
   * Names copied from the operation context into the carried parameters on every jump, overwriting
   * any value already set, even with null.
   */
  private static final List PASSED_CONTEXT_PARAMETERS;
  /**
   * Names read from the request, attribute first and then parameter, and kept in the redirect's
   * request attributes.
   */
  private static final List PASSED_REQUEST_ATTRIBUTES;
  static {
    List l = new ArrayList();
    l.add("ajax");
    l.add("boxed");
    l.add("fllbck");
    l.add("msid");
    PASSED_CONTEXT_PARAMETERS = Collections.unmodifiableList(l);
    List al = new ArrayList();
    al.add("ajax");
    al.add("boxed");
    PASSED_REQUEST_ATTRIBUTES = Collections.unmodifiableList(al);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    RTXManager rtx = getRTXManager();
    RTXApplication rtxApp = rtx.getApplication();
    HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
    ServletContext sc = getServlet().getServletContext();
    // The operation context is present only while an operation runs in this request; without it
    // the request is the second leg of the redirect.
    Map operationCtx = (Map) request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
    if (operationCtx == null) {
      return handleRedirect(mapping, form, request, response);
    } else {
      URI uri = URI.create(httpRequestHelper.getAbsoluteURLContext(
              Requests.isSecure(request), request));
      // Expects the operation to have registered a RedirectInfo under CONTEXT_KEY. Its target has
      // the form siteView.element, so for "sv1.page5" the site view is "sv1" and the path is "/" +
      // application name + "/" + model name of sv1 + "/wr_redirect" + the configured URL
      // extension.
      RedirectInfo redirectInfo = (RedirectInfo) operationCtx.get(RedirectInfo.CONTEXT_KEY);
      String siteViewId = StringUtils.substringBefore(redirectInfo.to, ".");
      String path = "/" + rtxApp.getName() + "/" + rtxApp.getModelName(siteViewId) + "/" + ACTION_PATH
          + sc.getAttribute("com.cyderex.struts.URL_EXT_KEY");
      // orig carries the id under which the RedirectInfo sits in the session; handleRedirect fails
      // without it.
      String query = REDIRECT_ORIG_KEY + "=" + redirectInfo.id;
      if ("true".equals(request.getParameter("pxml"))) {
        query += "&pxml=true";
      }
      ModelService modelService = rtx.getModelService();
      // msid is added only when the model preserves it across links and the session holds a value
      // for it.
      if (modelService.getLinkPreservedParameters().contains("msid")) {
        Map sessionContext = getSessionContext(request);
        Object currentMultiId = sessionContext.get("msid");
        if (currentMultiId != null) {
          query += "&msid=" + currentMultiId;
        }
      }
      // Rebuilding from the scheme, host and port of the absolute context URL lets the URI
      // constructor quote the path and query; user info and fragment are dropped.
      uri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), path, query, null);
      // A rollback jump already holds its saved context, so it is redirected without collecting
      // parameters or capturing new rollback data.
      if (redirectInfo.isRollbackMode()) {
        return Actions.newRedirect(uri.toString(), false, request);
      }
      if (rtx.getApplication().getConfiguration().getBooleanProperty("rollbackJumpEnabled", false)) {
        // Captures the current request and context so that a later rollback jump can put them
        // back.
        redirectInfo.registerRollbackData(operationCtx);
      }
      Iterator i = rtx.getApplication().getRuntimeManager().getModelService().getLinkPreservedParameters().iterator();
      while (i.hasNext()) {
        String param = (String) i.next();
        // Link-preserved values only fill gaps, so values passed explicitly for the jump win; orig
        // is skipped so the current orig value is not carried to the target.
        if (!REDIRECT_ORIG_KEY.equals(param)) {
          if (!redirectInfo.crossContextParameters.containsKey(param)) {
            redirectInfo.crossContextParameters.put(param, operationCtx.get(param));
          }
        }
      }
      // Unlike the loop above, these names overwrite whatever was set for the jump.
      for (i = PASSED_CONTEXT_PARAMETERS.iterator(); i.hasNext(); ) {
        String param = (String) i.next();
        redirectInfo.crossContextParameters.put(param, operationCtx.get(param));
      }
      for (i = PASSED_REQUEST_ATTRIBUTES.iterator(); i.hasNext(); ) {
        String attr = (String) i.next();
        redirectInfo.requestAttributes.put(attr, getRequestAttributeOrParameter(request, attr));
      }
      return Actions.newRedirect(uri.toString(), false, request);
    }
  }

  /**
   * Handles the landing request: it finds the RedirectInfo named by orig, prepares the context to
   * initialise and picks the target page. It throws RTXException when orig is blank, when nothing
   * is stored under it, when a site view has no home page and when an area has no default page.
   */
  @SuppressWarnings("unchecked")
  public ActionForward handleRedirect(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    RTXManager rtx = getRTXManager();
    HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
    Map sessionContext = getSessionContext(request);
    ModelService modelService = rtx.getModelService();
    String id = httpRequestHelper.getRequestAttributeOrParameter(request, REDIRECT_ORIG_KEY);
    if (StringUtils.isBlank(id)) {
      throw new RTXException("Missing redirect '"+ REDIRECT_ORIG_KEY +"' parameter");
    }
    // Reads the entry written by RedirectInfo.register under the key built from the same id.
    RedirectInfo redirectInfo = (RedirectInfo) sessionContext.get("WR_SHARED." + id);
    if (redirectInfo == null) {
      throw new RTXException("Invalid redirect '"+ REDIRECT_ORIG_KEY +"' parameter");
    }
    Map contextInit = null;
    String targetId = null;
    boolean rollbackMode = redirectInfo.isRollbackMode();
    if (!rollbackMode) {
      // Copies the values into a mutable map, because getCrossContextParameters returns a
      // read-only view and orig may be set below.
      contextInit = new HashMap();
      for (Iterator i = redirectInfo.getCrossContextParameters().entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        contextInit.put(entry.getKey(), entry.getValue());
      }
      // A jump with no origin is used once: its session entry is dropped and orig is cleared both
      // on the request and in the context to initialise.
      if (redirectInfo.from == null) {
        sessionContext.remove("WR_SHARED." + id);
        request.removeAttribute(REDIRECT_ORIG_KEY);
        contextInit.put(REDIRECT_ORIG_KEY, null);
      }
      // Keeps the element after the dot, so a target of "sv1.page5" gives "page5".
      targetId = StringUtils.substringAfter(redirectInfo.to, ".");
      if (rtx.getApplication().getConfiguration().getBooleanProperty("rollbackJumpEnabled", false)) {
        request.setAttribute(LAST_REDIRECT_INFO, redirectInfo);
      }
    } else {
      // Restores the request attributes and context captured before the jump; the page to return
      // to is the one that context held under sp.
      contextInit = redirectInfo.rollbackJumpDone(request);
      targetId = BeanHelper.asString(contextInit.get("sp"));
    }
    request.setAttribute(CONTEXT_INIT_KEY, contextInit);

    // A site view resolves to its home page and an area to its default page; any other id passes
    // through unchanged.
    if (modelService.isSiteView(targetId)) {
      if (modelService.getHomePageBySiteView(targetId) == null) {
        throw new RTXException("Missing home element for site view '"+
            modelService.getSiteViewProperty(targetId, "name") +
            " ["+ targetId +"]'");
      }
      targetId = modelService.getHomePageBySiteView(targetId);
    } else if (modelService.isArea(targetId)) {
      if (modelService.getDefaultPageByArea(targetId) == null) {
        throw new RTXException("Missing default element for area '"+
            modelService.getAreaProperty(targetId, "name") +
            " ["+ targetId +"]'");
      }
      targetId = modelService.getDefaultPageByArea(targetId);
    }

    // Only page services get the restore or redirect handling; any other target, or a cleanup that
    // returns false, ends in the plain forward below.
    if (rtx.serviceExists(targetId) && rtx.getService(targetId) instanceof RTXPageService) {
      if (rollbackMode) {
        request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
        // Rollback forwards to the page's restore_ path instead of its normal path.
        return new ActionForward("/restore_"+ targetId + getURLExtension(getServlet().getServletContext()), false);
      } else if (cleanupSessionContext(contextInit, sessionContext, request, response)) {
        // A successful cleanup ends in a new absolute redirect to the page, sent as an ajax
        // redirect when ajax is "true" among the request attributes or parameters.
        UriBuilder redirectUrl = Requests.newUriBuilder(request, Requests.isSecure(request));
        redirectUrl.setAbsolute(true);
        redirectUrl.setPath("/"+ targetId + getURLExtension(getServlet().getServletContext()));
        boolean ajaxRedirect = "true".equals(getRequestAttributeOrParameter(request, "ajax"));
        return Actions.newRedirect(redirectUrl.build(), ajaxRedirect, request);
      }
    }
    request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
    return new ActionForward("/"+ targetId + getURLExtension(getServlet().getServletContext()), false);
  }

  /**
   * Serializable record of one jump, kept in the session between the two requests. It holds the
   * origin and target ids, the parameters to carry, snapshots of the origin request and context,
   * and the rollback data.
   */
  public final static class RedirectInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String CONTEXT_KEY = "com.cyderex.rtx.REDIRECT_INFO";

    /**
     * Keys copied from the origin context into the carried parameters whenever they are present
     * there.
     */
    private static final Set AUTOMATIC_PARAMETERS;
    static {
      Set s = new LinkedHashSet();
      s.add("ajaxRefresh");
      s.add("com.cyderex.rtx.MULTI_PAGE_STATE_KEY");
      AUTOMATIC_PARAMETERS = Collections.unmodifiableSet(s);
    }

    /**
     * Request values kept in the origin snapshot, each only when it is not blank.
     */
    private static final Set PRESERVED_REQUEST_ATTRIBUTES;
    static {
      Set s = new LinkedHashSet();
      s.add("ajaxRefresh");
      s.add("sp");
      s.add("smc");
      PRESERVED_REQUEST_ATTRIBUTES = Collections.unmodifiableSet(s);
    }

    final String id;
    String from;
    String to;
    Map crossContextParameters;
    Map requestAttributes;
    Map originRequestAttributes;
    Map originLocalContext;
    boolean forwardJump = true;
    boolean rollbackMode;
    Map rollbackContext;
    Map rollbackRequestAttributes;

    @SuppressWarnings("unchecked")
    public RedirectInfo(String from, String to, Map parameters, Map fromContext) {
      // Base-21 form of hashCode, upper-cased: a hash of 441 gives "100", and a negative hash
      // keeps its leading minus.
      this.id = Integer.toString(hashCode(), 21).toUpperCase();
      this.from = from;
      this.to = to;
      // The origin request comes from the context's HTTP_SERVLET_REQUEST entry; a null context or
      // a missing request gives an empty map.
      this.originRequestAttributes = extractRequestParameters(fromContext,
          PRESERVED_REQUEST_ATTRIBUTES);
      this.originLocalContext = cloneContext(fromContext);
      this.requestAttributes = new HashMap();
      this.crossContextParameters = new HashMap();
      // Explicit parameters go in first, so an automatic key present in the origin context
      // replaces a same-named explicit value.
      if (parameters != null) {
        this.crossContextParameters.putAll(parameters);
      }
      // Add automatic crossContextParameters
      if (fromContext != null) {
        for (Iterator i = AUTOMATIC_PARAMETERS.iterator(); i.hasNext(); ) {
          String key = (String) i.next();
          if (fromContext.containsKey(key)) {
            this.crossContextParameters.put(key, fromContext.get(key));
          }
        }
      }
    }

    /**
     * Makes a shallow read-only copy without the servlet request and response, so the stored
     * snapshot keeps no reference to them; null gives the shared empty map.
     */
    private static Map cloneContext(Map context) {
      if (context != null) {
        Map t = new HashMap(context);
        t.remove("HTTP_SERVLET_REQUEST");
        t.remove("HTTP_SERVLET_RESPONSE");
        return Collections.unmodifiableMap(t);
      } else {
        return Collections.EMPTY_MAP;
      }
    }

    private static Map extractRequestParameters(Map context, Set names) {
      HttpServletRequest request = context != null
          ? (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST") : null;
      if (request != null) {
        Map t = new HashMap();
        // When names are given, only those names are read, attribute before parameter, and blank
        // values are left out.
        if (names != null) {
          for (Iterator i = names.iterator(); i.hasNext(); ) {
            String n = (String) i.next();
            String v = getRequestAttributeOrParameter(request, n);
            if (!StringUtils.isBlank(v)) {
              t.put(n, v);
            }
          }
        } else {
          // When no names are given, every attribute is taken and then the whole parameter map, so
          // a parameter replaces a same-named attribute with the String array the servlet API
          // returns.
          for (Enumeration e = request.getAttributeNames(); e.hasMoreElements(); ) {
            String n = (String) e.nextElement();
            t.put(n, request.getAttribute(n));
          }
          t.putAll(request.getParameterMap());
        }
        return  Collections.unmodifiableMap(t);
      } else {
        return Collections.EMPTY_MAP;
      }
    }

    /**
     * The attribute wins over the parameter. A failing read is logged and counts as absent, so the
     * method returns null instead of throwing.
     */
    private static String getRequestAttributeOrParameter(
        HttpServletRequest request, String name) {
      String currentValue = null;
      try {
        currentValue = BeanHelper.asString(request.getAttribute(name));
      } catch (Exception e) {
        LOG.warn("Unable to read request attribute '"+name+"'", e);
      }
      if (currentValue == null) {
        try {
          currentValue = BeanHelper.asString(request.getParameter(name));
        } catch (Exception e) {
          LOG.warn("Unable to read request parameter named '"+name+"'", e);
        }
      }
      return currentValue;
    }

    public void register(Map localContext, Map sessionContext) {
      // During the redirect request, the redirectInfo is registered
      // inside local execution context so the next PageService instances
      // have access to it.
      // On the landing page, it will be retrieved from the session context
      localContext.put(RedirectInfo.CONTEXT_KEY, this);
      // Uses the same key that handleRedirect builds from the orig value.
      sessionContext.put("WR_SHARED." + getId(), this);
    }

    /**
     * Snapshots every request attribute and parameter, together with the context, so that
     * rollbackJumpDone can put them back.
     */
    public void registerRollbackData(Map localContext) {
      this.rollbackRequestAttributes = extractRequestParameters(localContext, null);
      this.rollbackContext = cloneContext(localContext);
    }

    public String getId() {
      return this.id;
    }

    public String getFrom() {
      return this.from;
    }

    public String getTo() {
      return this.to;
    }

    /**
     * Returns a read-only view; handleRedirect copies it before changing anything.
     */
    public Map getCrossContextParameters() {
      return Collections.unmodifiableMap(this.crossContextParameters);
    }

    public Map getRequestAttributes() {
      return Collections.unmodifiableMap(this.requestAttributes);
    }

    public Map getOriginLocalContext() {
      return originLocalContext;
    }

    public Map getOriginRequestAttributes() {
      return originRequestAttributes;
    }

    /**
     * Turns the record into a jump back to its origin: with from "a" and to "b", jumpBack("c", p)
     * leaves from "c", to "a" and carried parameters p, or an empty map when p is null.
     */
    public void jumpBack(String backFrom, Map parameters) {
      this.to = this.from;
      this.from = backFrom;
      this.crossContextParameters = parameters != null ? parameters : new HashMap();
      this.forwardJump = false;
    }

    /**
     * Swaps from and to, drops the carried parameters and registers again in rollback mode, so
     * execute redirects at once and handleRedirect restores the data from registerRollbackData.
     */
    public void rollbackJump(Map localContext, Map sessionContext) {
      String to = this.to;
      this.to = this.from;
      this.from = to;
      this.crossContextParameters = Collections.EMPTY_MAP;
      this.forwardJump = true;
      this.rollbackMode = true;
      this.originLocalContext = cloneContext(localContext);
      register(localContext, sessionContext);
    }

    /**
     * Leaves rollback mode, puts the captured request values back on the request and returns a
     * copy of the captured context without this record. The captured data is then cleared, so
     * another rollback needs a new registerRollbackData first.
     */
    @SuppressWarnings("unchecked")
    private Map rollbackJumpDone(HttpServletRequest request) throws RTXException {
      this.rollbackMode = false;
      Map t = new HashMap(rollbackContext);
      t.remove(RedirectInfo.CONTEXT_KEY);
      Requests.setAttributes(request, rollbackRequestAttributes);
      rollbackContext = null;
      rollbackRequestAttributes = null;
      return t;
    }

    private boolean isRollbackMode() {
      return this.rollbackMode;
    }

  }

}
