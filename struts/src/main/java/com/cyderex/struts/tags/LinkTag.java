/*
 * Renders a JSP tag that turns a named link into a URL. It takes the link info from a page
 * attribute or from the RTX service with that id. It then builds the target parameters from the
 * page and session contexts and adds or removes control parameters such as "sp", "link",
 * "cmplink", "mc" and "ajaxRefresh". Next it picks the URL path, optionally signs the URL, and
 * either writes it out or stores it under the tag's id. doStartTag does all of this, and doEndTag
 * removes the stored attribute again.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.Actions;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.RequestSignatureBuilder;
import com.cyderex.struts.Requests;
import com.cyderex.struts.URLFragmentsHelper;
import com.cyderex.struts.UriBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class LinkTag extends TagSupport {
	
	private final static Log log = LogFactory.getLog(LinkTag.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Set only through setLink, together with contextSuffix; doStartTag does nothing when it is
	 * blank.
	 */
	private String linkId;
	private String path;
	private String position;
	/**
	 * Names a page attribute holding a cached ModuleContext for the link; null means the link
	 * carries no module context.
	 */
	private String contextSuffix;
	/**
	 * Escaping is on unless the attribute is given exactly as "false".
	 */
	private boolean escapeXml = true;
	private boolean ignoreURLFragments = false;
	private boolean selectiveRefresh = false;

	public LinkTag() {
		super();
	}

	/**
	 * Splits at the first underscore, so "home_mod1" gives linkId "home" and suffix "mod1", and
	 * "a_b_c" gives "a" and "b_c". An id starting with "_" has indexOf 0, so it is kept whole with
	 * no suffix.
	 */
	public void setLink(String id) {
		if (id != null && id.indexOf("_") > 0) {
			linkId = StringUtils.substringBefore(id, "_");
			contextSuffix = StringUtils.substringAfter(id, "_");
		} else {
			contextSuffix = null;
			linkId = id;
		}
	}

	/**
	 * Any value other than "false", including null or "FALSE", leaves escaping enabled.
	 */
	public void setEscapeXml(String escapeXml) {
		this.escapeXml = !"false".equals(escapeXml);
	}
	
	public void setIgnoreURLFragments(boolean ignoreURLFragments) {
		this.ignoreURLFragments = ignoreURLFragments;
	}

	public void setSelectiveRefresh(boolean selectiveRefresh) {
		this.selectiveRefresh = selectiveRefresh;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int doStartTag() throws JspException {
		// A blank link id only logs a warning; no URL is produced and the body is skipped.
		if (StringUtils.isBlank(linkId)) {
			log.warn("Invalid empty value for \"link\" attribute in <cyderex:Link> tag within page id=" + pageContext.getAttribute("com.cyderex.struts.PAGE_ID"));
			return SKIP_BODY;
		}

		ServletContext servletContext = pageContext.getServletContext();
		HttpRequestHelper httpRequestHelper = (HttpRequestHelper) servletContext.getAttribute(
				"com.cyderex.struts.HTTP_REQUEST_HELPER");
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		HttpSession session = request.getSession();
		RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
		Map localContext = (Map) this.pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		Map sessionContext = (Map) session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
		
		// Contexts already stored in the page or session are reused; otherwise the helper locates
		// them, and any failure aborts the tag.
		if (localContext == null) {
			try {
				localContext = httpRequestHelper.locatePageContext(request);
			} catch (Exception e) {
				throw new JspException("Unable to locate the page context", e);
			}
		}
		
		if (sessionContext == null) {
			try {
				sessionContext = httpRequestHelper.locateSessionContext(session);
			} catch (Exception e) {
				throw new JspException("Unable to locate the session context", e);
			}
		}

		// Without a registered page service for the current page id, server propagation stays on
		// and client propagation stays off.
		boolean useClientPropagation = false;
		boolean useServerPropagation = true;
		
		try {
			String pageId = (String) this.pageContext.getAttribute("com.cyderex.struts.PAGE_ID");
			if (pageId != null && rtx.serviceExists(pageId)) {
				RTXPageService pageService = rtx.getPageService(pageId);
				useClientPropagation = pageService.usesClientPropagation();
				useServerPropagation = pageService.usesServerPropagation();
			}
			// Because && binds tighter than ||, ajax=true turns server propagation off only with
			// client propagation, while async=true turns it off in every case.
			if (useClientPropagation && "true".equals(BeanHelper.asString(localContext.get("ajax"))) ||
					"true".equals(BeanHelper.asString(localContext.get("async")))) {
				useServerPropagation = false;
			}
		} catch (RTXException e) {
			throw new JspException("Error retrieving page service", e);
		}

		// A page attribute named like the link id wins if it is an RTXLinkInfo; otherwise the
		// service is asked, and lookup errors are only logged.
		Object linkInfo = this.pageContext.getAttribute(linkId);
		
		if (!(linkInfo instanceof RTXLinkInfo)) {
			try {
				RTXService service = rtx.getService(linkId);
				if (service instanceof RTXLinkInfoProvider) {
					linkInfo = ((RTXLinkInfoProvider) service).getLinkInfo(localContext);
				}
			} catch (RTXException e) {
				log.error("Error retrieving '" + linkId + "' link info", e);
			}
		}
		
		// Without usable link info nothing is written and the body is skipped.
		if (!(linkInfo instanceof RTXLinkInfo)) {
			return SKIP_BODY;
		} else {
			RTXLinkInfo linkInfoObject = (RTXLinkInfo) linkInfo;
			String urlString;
			
			try {
				ModelService modelService = rtx.getModelService();
				ModuleContext linkModuleContext = getLinkModuleContext(rtx);
				ModuleContext currentModuleContext = (ModuleContext) localContext.get("mc");
				// StringUtils.split drops empty tokens, so "a,,b" yields two names and a null
				// position yields an empty array.
				String[] positionArray = StringUtils.split(position != null ? position : "", ",");

				// Each position name is replaced by the value of the page attribute with that name
				for (int i = 0; i < positionArray.length; i++) {
					Object value = this.pageContext.getAttribute(positionArray[i]);
					positionArray[i] = BeanHelper.asString(value);
				}
				
				Map targetParameters = linkInfoObject.computeLinkParameters(localContext, sessionContext, positionArray, selectiveRefresh);
				
				// retainAll on the key set removes entries from targetParameters itself, keeping
				// only the names the link propagates.
				if (!useServerPropagation) {
					targetParameters.keySet().retainAll(linkInfoObject.getPropagatedTargetParameterNames());
				}

				// URL session parameters are added after the filtering, so they survive it;
				// entries whose session value is null are not added.
				Set urlSessionParameters = modelService.getURLSessionParameters();

				if (urlSessionParameters != null) {
					for (Iterator iter = urlSessionParameters.iterator(); iter.hasNext();) {
						ModelService.SessionParameter parameter = (ModelService.SessionParameter) iter.next();
						Object value = sessionContext.get(parameter.id);
						
						if (value != null) {
							targetParameters.put(parameter.id, value);
						}
					}
				}
				
				if (linkInfoObject.isStartPageIdRequiredByTarget()) {
					String startPageId = (String) this.pageContext.getAttribute("com.cyderex.struts.PAGE_ID");
					
					if (startPageId != null) {
						targetParameters.put("sp", startPageId);
					}
				} else {
					targetParameters.remove("sp");
				}

				// A landmark link gets neither "link" nor "cmplink". A companion link gets only
				// "cmplink", and other links get "link" only when the target needs it.
				if (linkInfoObject.isLinkIdRequiredByTarget() && !linkInfoObject.isCompanion() && !linkInfoObject.isLandmarkLink()) {
					targetParameters.put("link", linkId);
				} else {
					targetParameters.remove("link");
				}
				
				if (linkInfoObject.isCompanion() && !linkInfoObject.isLandmarkLink()) {
					targetParameters.put("cmplink", linkId);
				} else {
					targetParameters.remove("cmplink");
				}
				
				// Non-null page context values overwrite any value computed for the same name.
				Set linkPreservedParameters = modelService.getLinkPreservedParameters();
				
				for (Iterator iter = linkPreservedParameters.iterator(); iter.hasNext();) {
					String preservedParameterName = (String) iter.next();
					Object ctxValue = localContext.get(preservedParameterName);
					
					if (ctxValue != null) {
						targetParameters.put(preservedParameterName, ctxValue);
					}
				}
				
				// "smc" records the current module context only when it differs from the link's
				// context. For example, current "m1" and link "m2" give smc=m1&mc=m2.
				if (linkModuleContext != null && !linkModuleContext.isEmpty()) {
					if ((currentModuleContext != null) && (!ObjectUtils.equals(currentModuleContext, linkModuleContext))) {
						targetParameters.put("smc", currentModuleContext.toString());
					}
					targetParameters.put("mc", linkModuleContext.toString());
				}

				if (linkInfoObject.createNewMultiSession()) {
					targetParameters.remove("msessionId");
				}
				
				if (selectiveRefresh) {
					targetParameters.put("ajaxRefresh", Boolean.TRUE.toString());
				} else {
					targetParameters.remove("ajaxRefresh");
				}

				SubContextManagerService subContextManager = (SubContextManagerService) rtx.getService(
						"_subContextManager", SubContextManagerService.class);
				
				// The fallback parameter is dropped only when it starts with the model id plus
				// ".", for example "model1.sv" when the model id is "model1".
				if (subContextManager.isContextAlwaysValid(targetParameters)) {
					String fallbackSiteViewContext = (String) targetParameters.get("fllbck");
					if (fallbackSiteViewContext != null && 
							fallbackSiteViewContext.startsWith(modelService.getModelId() + ".")) {
						targetParameters.remove("fllbck");
					}
				}
				
				// The URL is built as secure if the link, its module context or the current module
				// context is secure.
				boolean linkSecure = linkInfoObject.isSecure() || 
					(linkModuleContext != null && linkModuleContext.isSecure()) ||
					(currentModuleContext != null && currentModuleContext.isSecure());
				
				UriBuilder urlBuilder = Requests.newUriBuilder(request, linkSecure);
				
				// Signing happens only when a signer is stored on the page. The signed names come
				// from the link info and the same propagation flags, not from the final parameter
				// map.
				RTXSigner signer = (RTXSigner) this.pageContext.getAttribute("com.cyderex.struts.SIGNER_KEY");
				if (signer != null) {
					if (RequestSignatureBuilder.isDebugEnabled()) {
						RequestSignatureBuilder.debug("Compute signature for link:" + linkId);
					}
					urlBuilder.setSigner(new DefaultUriSigner(signer, false));
					urlBuilder.setSignedParameters(Actions.getLinkParameterNames(linkInfoObject, useServerPropagation, selectiveRefresh, rtx));
				}
				
				// A sub-model gets the context path "/<application>/<model>/" and a host-absolute
				// URL.
				if (modelService.isSubModel()) {
					RTXApplication application = rtx.getApplication();
					urlBuilder.setContextPath('/' + application.getName() + '/' + application.getModelName(modelService.getModelId()) + '/');
					urlBuilder.setHostAbsolute(true);
				}
				
				// An explicit path wins. Otherwise URL fragments are used when enabled and not
				// ignored, and if they give nothing the mapped URL name is used, falling back to
				// the target id. Both string paths get the configured URL extension appended.
				if (!StringUtils.isBlank(path)) {
					urlBuilder.setPath(path + servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"));
				} else {
					String[] computedPath = null;
					if (!ignoreURLFragments && Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY"))) {
						computedPath = URLFragmentsHelper.computePath(linkInfoObject.getTargetId(), servletContext, sessionContext, targetParameters);
					}
					if (!ArrayUtils.isEmpty(computedPath)) {
						urlBuilder.setPath(computedPath);
					} else {
						String urlName = StringUtils.defaultIfEmpty(modelService.getURLName(linkInfoObject.getTargetId()), linkInfoObject.getTargetId());
						urlBuilder.setPath(urlName + servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"));
					}
				}
				
				urlBuilder.addParameters(targetParameters);

				List fragmentParameters = new ArrayList();
				
				// The link id goes into the fragment only when client propagation is on and "link"
				// is not already in the query.
				if (useClientPropagation && !targetParameters.containsKey("link")) {
					fragmentParameters.add("link=" + linkId);
				}
				
				if (Boolean.TRUE.equals(this.pageContext.getAttribute("wrAjax")) || 
						Boolean.TRUE.equals(this.pageContext.getAttribute("wrAjaxCalling")) ||
						Boolean.TRUE.equals(this.pageContext.getAttribute("wrBoxed"))) {
					fragmentParameters.add("ajax=true");
				}
				
				if (!fragmentParameters.isEmpty()) {
					// With both entries the fragment value is "!link=home&ajax=true".
					urlBuilder.setFragment('!' + StringUtils.join(fragmentParameters, '&'));
				}
				
				// encodeURL runs first, so any session id it adds is escaped together with the
				// rest, e.g. "&" becomes "&amp;".
				urlString = escapeXml ? 
						StringEscapeUtils.escapeXml(response.encodeURL(urlBuilder.build())) : 
						response.encodeURL(urlBuilder.build());
			} catch (RTXException e) {
				throw new JspException("Could not build query string", e);
			} catch (EncoderException e) {
				throw new JspException("Could not build query string", e);
			}
			
			// With an id, the URL is stored as a page attribute for the body to use and nothing is
			// written.
			if (this.getId() != null) {
				this.pageContext.setAttribute(this.getId(), urlString);
			} else {
				try {
					this.pageContext.getOut().write(urlString);
				} catch (IOException e) {
					throw new JspException(e);
				}
			}
		}
		// The body is included only on this path, after a URL has been produced.
		return EVAL_BODY_INCLUDE;
	}
	/**
	 * Reuses the ModuleContext cached under the suffix name, or creates and caches a new one. If
	 * creation throws, the error is swallowed and null is returned, so the link is built without a
	 * module context.
	 */
	private ModuleContext getLinkModuleContext(RTXManager rtx) {
		ModuleContext linkModuleContext = null;
		if (StringUtils.isBlank(contextSuffix)) {
			return null; 
		}
		linkModuleContext = (ModuleContext) pageContext.getAttribute(contextSuffix);
		if (linkModuleContext == null) {
			try {
				linkModuleContext = ModuleContext.provideNew(contextSuffix, rtx);
				pageContext.setAttribute(contextSuffix, linkModuleContext);
			} catch (Exception e) {
				// intentionally left empty
			}
		}
		return linkModuleContext;
	}

	/**
	 * Prefers the request attribute over the request parameter and returns "" when neither is
	 * present.
	 */
	protected String getRequestAttributeOrParameter(HttpServletRequest request, String name) {
		String currentValue = BeanHelper.asString(request.getAttribute(name));
		if (currentValue == null) {
			currentValue = BeanHelper.asString(request.getParameter(name));
		}
		return currentValue == null ? "" : currentValue;
	}

	/**
	 * Removes the URL stored by doStartTag, so it is visible only between the start and end of the
	 * tag.
	 */
	public int doEndTag() throws JspException {
		if (this.getId() != null) {
			pageContext.removeAttribute(this.getId());
		}
		return EVAL_PAGE;
	}

	/**
	 * Only linkId, path and position are cleared here. contextSuffix, escapeXml and the two
	 * boolean flags keep their last values until their setters run again.
	 */
	public void release() {
		super.release();
		this.linkId = null;
		this.path = null;
		this.position = null;
	}
}
