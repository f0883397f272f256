/*
 * Rebuilds a page's state after its form fails validation and forwards to the place where the page
 * is shown again. The start page comes from the form bean's name, and the parameters of the URL
 * saved in the form's lastURL field become request attributes through restoreHiddenContext and
 * restoreUrlContext. When the link attribute is validation-failed, a restoreURL value can send the
 * forward to that path instead. Without a usable restoreURL, it forwards to the mapping's page
 * service and marks the request as security-checked.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.struts.URLFragmentsHelper;
import com.cyderex.struts.UriReader;
import com.cyderex.struts.WRGlobals;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RestoreContextAction extends AbstractWRAction {

  @SuppressWarnings("unchecked")
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    logDebug("Validation failed: starting to restore context", mapping);
    // remove the "FormBean" at the end to get the startPage.
    String startPage = StringUtils.removeEnd(mapping.getName(), "FormBean");
    startPage = StringUtils.substringBefore(startPage, "_");

    request.setAttribute("com.cyderex.rtx.RESTORE_CONTEXT", Boolean.TRUE);
    request.setAttribute("sp", startPage);
    // Runs before the restoreURL step, so restoreURL parameters overwrite same-named attributes
    // taken from lastURL.
    restoreHiddenContext(mapping, form, request, "lastURL");
    if ("validation-failed".equals(request.getAttribute("link"))) {
      String restoreURL = getRequestAttributeOrParameter(request,
          "restoreURL");
      if (!StringUtils.isBlank(restoreURL)) {
        request.setAttribute("restoreURL", restoreURL);
        // Only a query with at least one character before the '?' is parsed; its parameters become
        // attributes and the query is cut from the forward path.
        if (restoreURL.indexOf('?') > 0) {
          restoreUrlContext(restoreURL, mapping, form, request);
          restoreURL = StringUtils.substringBefore(restoreURL, "?");
        }
        if (this.getRTXManager().getModelService()
            .useURLFragments()) {
          restoreURL = URLFragmentsHelper.processRequest(restoreURL, request,
              this.servlet.getServletContext());
        }
        // Only a path of this application's actions is restored: a forward passes the
        // container's protection of every other resource.
        if (StringUtils.endsWith(StringUtils.substringBefore(restoreURL, ";"),
            getURLExtension(getServlet().getServletContext()))) {
          return new ActionForward(restoreURL);
        }
      }
    }
    RTXPageService pageService = getRTXManager().getPageService(getId(mapping));
    Map ctx = getPageContext(request);
    ctx.put("com.cyderex.rtx.PAGE_SERVICE", pageService);
    request.setAttribute("com.cyderex.struts.SECURITY_CHECKED_KEY", Boolean.TRUE);
    return new ActionForward("/" + getPath(pageService.getId()) +
        this.getURLExtension(getServlet().getServletContext()));
  }

  @SuppressWarnings("unchecked")
  protected void restoreHiddenContext(ActionMapping mapping, Object formBean,
      HttpServletRequest request, String linkId) throws Exception {
    logDebug("Restoring hidden context", mapping);
    String url = null;
    try {
      // Any failure to read the property, including a missing getter, is logged and ends the
      // restore, and the action still forwards.
      url = (String) PropertyUtils.getProperty(formBean, linkId);
    } catch (Throwable t) {
      // catching throwable: may be a java.lang.NoSuchMethodException:
      // There is no getter for property 'linkId'
      logError(
          "Error occurred accessing the form bean property '"+ linkId +
          "'. Please ensure that the form bean declared in 'struts-config.xml' includes a field named '"+
          linkId +"'",
          null, mapping);
      return;
    }
    // An empty lastURL is logged and restores nothing.
    if (StringUtils.isEmpty(url)) {
      logError(
          "The form bean property '"+ linkId +"' is null. " +
          "Please ensure that the JSP page includes a hidden field named '"+
          linkId +"'",
          null, mapping);
      return;
    }
    restoreUrlContext(url, mapping, formBean, request);
  }

  private void restoreUrlContext(String url, ActionMapping mapping,
      Object formBean, HttpServletRequest request) throws Exception {
    // After a failed validation, parameters whose names end in ".prev" are not restored.
    boolean restoredPrevName =
        "validation-failed".equals(request.getAttribute("link"));
    UriReader uriReader = newUriReader(url, request, true, mapping);
    // Store the params of the URL in the request.
    Map params = uriReader.extractParameters();
    // Navigation, ajax and CRC markers of the old URL are not replayed as attributes.
    params.remove("link");
    params.remove("nav");
    params.remove("ajax");
    params.remove("ajaxRefresh");
    params.remove("CRC");
    Map formProperties = PropertyUtils.describe(formBean);
    for (Iterator p = params.entrySet().iterator(); p.hasNext();) {
      Map.Entry param = (Map.Entry) p.next();
      String paramName = (String) param.getKey();
      if (restoredPrevName &&
          paramName.endsWith(".prev")) {
        continue;
      }
      // Names that the form bean has as properties are skipped, so they do not become request
      // attributes next to the submitted form values.
      if (formProperties.containsKey(paramName)) {
        continue;
      }
      Object paramValue = param.getValue();
      request.setAttribute(paramName, paramValue);
      if (LOG.isDebugEnabled()) {
        logDebug(paramName + "=" + computeLogMessage(paramValue, WRGlobals.LOG_ABBREVIATE_WIDTH), mapping);
      }
    }
  }

  @Override
  protected String getLogQualifier(ActionMapping mapping) {
    // Tags this action's log lines with the common qualifier followed by the mapping id in
    // brackets.
    return LogHelper.getQualifier() + "[" + getId(mapping) + "]";
  }
  
}
