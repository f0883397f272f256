package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForward;

/**
 * Utility class which allows to define shared methods common to different 
 * {@link org.apache.struts.action.Action Actions}.
 */
public final class Actions {
  
  private Actions() {
  }
  
  /**
   * Gets the names of the parameters that can be safely signed as parameters of an URL that 
   * forwards to the component specified by the given <code>targetId</code> value. This includes 
   * parameters coming from a link, component parameters and model parameters.
   * 
   * @param targetId the <code>targetId</code> parameter value
   * @param mc the current {@link ModuleContext}
   * @param rtx the current {@link RTXManager}
   * @return the names of the parameters for the specified <code>targetId</code>. If there are not
   * parameters an empty set is returned
   * @throws RTXException if an error occurs
   */
  public static Set getParameterNames(String targetId, ModuleContext mc, RTXManager rtx) 
    throws RTXException {
    if (targetId == null) throw new NullPointerException("targetId");
    if (rtx == null) throw new NullPointerException("rtx");

    RTXParameterService paramService = (RTXParameterService)rtx.getService(targetId+".params");
    ModelService ms = rtx.getModelService();
    // Capacity of twice the expected size keeps the set from rehashing under the default load
    // factor.
    Set names = new HashSet(paramService.getContainerParameterNames().size() * 2);
    names.addAll(paramService.getContainerParameterNames());
    RTXService targetService = rtx.getService(targetId);
    if(targetService instanceof RTXPageService){
    	// Parameters of the master page are added as well, so a page URL also signs the parameters
    	// its master page reads.
    	RTXPageService mps = ((RTXPageService)targetService).getMasterPageService(mc);
    	if(mps!=null){
    		paramService = (RTXParameterService)rtx.getService(mps.getId()+".params");
    		names.addAll(paramService.getContainerParameterNames());
    	}
    }	
    Set urlSessionParameters = ms.getURLSessionParameters();
    // A null set of URL session parameters adds nothing, so no session parameter is signed.
    if (urlSessionParameters != null) {
	    for (Iterator iter = urlSessionParameters.iterator(); iter.hasNext();) {
	      ModelService.SessionParameter param = (ModelService.SessionParameter)iter.next();
        names.add(param.id);
      }
    }
    names.add("msessionId");
    names.addAll(ms.getLinkPreservedParameters());
    removeUnsignableParameters(names, rtx);
    return names;
  }

  /**
   * Gets the names of the parameters that can be safely signed as parameters of an URL that 
   * represents the passed <code>linkInfo</code> parameter.
   * 
   * @param linkInfo the {@link RTXLinkInfo} to compute the parameter names for
   * @param includePreserved indicates if the parameter preserved by the link have to be included
   * @param selectiveRefresh the selective refresh of the URL
   * @param rtx the current {@link RTXManager}
   * @return the names of the parameters that can be safely signed for the specified 
   * <code>linkInfo</code>. If there are not parameters an empty set is returned
   * @throws RTXException if an error occurs
   */
  public static Set getLinkParameterNames(final RTXLinkInfo linkInfo, boolean includePreserved, 
                                          boolean selectiveRefresh, RTXManager rtx) throws RTXException {
    if (linkInfo == null) throw new NullPointerException("linkInfo");
    if (rtx == null) throw new NullPointerException("rtx");
    
    ModelService ms = rtx.getModelService();
    // The preserved names are fetched for sizing even when includePreserved is false.
    Set names = new HashSet(linkInfo.getPreservedTargetParameterNames(selectiveRefresh).size() * 2);
    if (includePreserved) {
      names.addAll(linkInfo.getPreservedTargetParameterNames(selectiveRefresh));
    }
    names.addAll(linkInfo.getPropagatedTargetParameterNames());
    Set urlSessionParameters = ms.getURLSessionParameters();
    if (urlSessionParameters != null) {
	    for (Iterator iter = urlSessionParameters.iterator(); iter.hasNext();) {
	      ModelService.SessionParameter param = (ModelService.SessionParameter)iter.next();
        names.add(param.id);
      }
    }
    names.add("msessionId");
    names.addAll(ms.getLinkPreservedParameters());
    removeUnsignableParameters(names, rtx);
    return names;
  }

  /**
   * Removes the CydeRex specific control parameters from the specified <code>names</code>.
   * 
   * @param names the set of the parameter names
   * @param rtx the current {@link RTXManager}
   */
  public static void removeUnsignableParameters(Set names, RTXManager rtx) {
    // Framework control parameters are stripped before signing, so their values can change without
    // breaking the signature.
    names.remove("link");
    names.remove("sp");
    names.remove("mc");
    names.remove("smc");
    names.remove("so");
    names.remove("cmplink");
    names.remove("ajax");
    names.remove("async");
    names.remove("nav");
    names.remove("msessionId");
    names.remove("boxed");
    names.remove("orig");
    names.remove("hold");
    // Entries must go through iterator.remove; removing from the set while looping would throw
    // ConcurrentModificationException. Every name must be a String or the cast fails.
    for (Iterator iterator = names.iterator(); iterator.hasNext();) {
      String name = (String)iterator.next();
      if (name.endsWith(".prev")) {
        iterator.remove();
      }
    }
    // StringUtils.split returns null for a missing property and merges adjacent commas, so "a,,b"
    // gives two names; entries are not trimmed, so "a, b" removes "a" and " b".
    String[] unsignableParameters = 
      StringUtils.split(rtx.getConfiguration().getStringProperty("unsignableParameters"), ",");
    if(!ArrayUtils.isEmpty(unsignableParameters))
      names.removeAll(Arrays.asList(unsignableParameters));
    // Removed after the configured list so that it never survives, whatever the configuration
    // holds.
    names.remove("cbck");
  }
  
  /**
   * Creates a forward for the specified <code>url</code>. When the <code>ajax</code> flag is set,
   * the url is stored as a request attribute and the ajax response page is forwarded to;
   * otherwise a redirect to the url is performed.
   * 
   * @param url the url of the page to forward to
   * @param ajax should the redirect be made using ajax technologies? 
   * @param request the http request
   * @return the ActionForward
   */
  public static ActionForward newRedirect(String url, boolean ajax, HttpServletRequest request) {
    // Null is rejected before branching, so both ajax and redirect modes fail the same way.
    if (url == null) {
      throw new NullPointerException();
    }
    // The ajax response page is reached by forward, not redirect, so the URL is passed on as a
    // request attribute.
    if (ajax) {
      request.setAttribute("com.cyderex.struts.PAGE_CONTENT_URL_KEY", url);
      return new ActionForward("/_response_ajax.jsp");
    } else {
      // The true flag makes Struts send a client redirect instead of a server forward.
      return new ActionForward(url, true);
    }
  }
}
