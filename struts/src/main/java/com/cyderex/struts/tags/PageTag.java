/*
 * Turns request-scoped maps and services into JSP page attributes, so that the tag body can read
 * them by simple names. doStartTag copies the page context, the session context, the conditions
 * and the variables through addToPageContext, which skips null keys and null values. It also
 * publishes the base URI, the multipage window name, the locale patterns, a signer and a URL
 * encoder. It sets no-cache headers for protected pages, and it rebuilds the form bean's form
 * context. Order matters: "mc" must be published before setCacheHeaders reads it, and the
 * conditions must be gathered before the form context is filled. Each helper looks up the
 * RTXManager stored in the servlet context under "com.cyderex.struts.RTX".
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.security.CachedSignerDecorator;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.struts.FastURLEncoder;
import com.cyderex.struts.Requests;
import com.cyderex.struts.WRPageFormBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tag that publishes the page context, the session context, the localization
 * patterns and the signing and encoding helpers as page attributes.
 */
public class PageTag extends TagSupport {

	private static final long serialVersionUID = 1L;

    /**
     * Accepts one or more ASCII letters or digits and nothing else. For example, "portal2" passes,
     * while "my-app" or "a b" makes the tag fail.
     */
    private static final Pattern CLIENT_APP_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");

	/**
	 * The page id from the tag attribute. It is the key for the page service lookup, and the
	 * prefix of the form bean attribute: for page "p1" the bean goes under "p1FormBean".
	 */
	private String page;

	public void setPage(String page) {
		this.page = page;
	}
    
    @Override
    public int doStartTag() throws JspException {
		// Published first so the body can always find the page id; if page is null, nothing is
		// set.
		addToPageContext("com.cyderex.struts.PAGE_ID", page);
        ServletContext servletContext = pageContext.getServletContext();
        ServletRequest request = pageContext.getRequest();
        try {
            // A non-empty tag id replaces the default attribute name "wrBaseURI".
            String key = StringUtils.defaultIfEmpty(getId(), "wrBaseURI");
			String baseURI = Requests.newUriBuilder((HttpServletRequest) request).setPath("/").setAbsolute(true).build();
            addToPageContext(key, baseURI.endsWith("/") ? baseURI : (baseURI + '/'));
        } catch (Exception e) {
            // Any failure while building the URI aborts the tag instead of leaving the attribute
            // unset.
            throw new JspException("Unable to compute base URI", e);
        }

        // Multipage state
        MultiPageManagerService.MultiPageState multiPageState = (MultiPageManagerService.MultiPageState) request
                .getAttribute("com.cyderex.struts.MULTI_PAGE_STATE");
        if (multiPageState != null) {
            // Exposes the page the multipage flow has reached, as a string.
            addToPageContext("wrCurrentWindowName", multiPageState.getReachedPage().toString());
        }
        
        // Set aliases
        Map localContext = (Map) request.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        if (localContext != null) {
            addToPageContext("com.cyderex.struts.PAGE_CONTEXT", localContext);
            // Every local-context entry becomes a page attribute named key.toString(). The fixed
            // names set below ("mc", "wrAjax", "wrBoxed" and so on) are written afterwards, so
            // they win over entries with the same name.
            for (Iterator i = localContext.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                addToPageContext(key, value);
            }
            ModuleContext moduleContext = (ModuleContext) localContext.get("mc");
            addToPageContext("mc", moduleContext);
            // When the local context has no "ajax" entry, wrAjax is FALSE rather than absent.
            addToPageContext("wrAjax", ObjectUtils.defaultIfNull(localContext.get("ajax"), Boolean.FALSE));
            if (moduleContext != null) {
                addToPageContext("wrAjaxCalling", moduleContext.isAjax());
            } else {
                addToPageContext("wrAjaxCalling", Boolean.FALSE);
            }
            String boxedAppName = (String) localContext.get("boxed");
            if (!StringUtils.isEmpty(boxedAppName)) {
                // The name is checked before it is published, so only letters and digits can reach
                // wrClientAppName; anything else aborts rendering with a JspException.
                if (!CLIENT_APP_NAME_PATTERN.matcher(boxedAppName).matches()) {
                    throw new JspException("Invalid client application name");
                }
                addToPageContext("wrBoxed", Boolean.TRUE);
                addToPageContext("wrClientAppName", boxedAppName);
            } else {
                // wrClientAppName is left unset when the page is not boxed. When there is no local
                // context at all, none of mc, wrAjax, wrAjaxCalling or wrBoxed is set.
                addToPageContext("wrBoxed", Boolean.FALSE);
            }
        }
        // Headers are set before the body is included, while the response can still accept them.
        // They follow the publishing of "mc", which a protected module context needs.
        this.setCacheHeaders();
        
        Map sessionContext = (Map) request.getAttribute("com.cyderex.struts.SESSION_CONTEXT");

        // Add session aliases
        if (sessionContext != null) {
            // Session entries are copied after the local ones, so a session key overwrites a local
            // key of the same name.
            addToPageContext("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
            // Locking the map while iterating keeps other code that locks the same map from
            // changing it mid-iteration.
            synchronized (sessionContext) {
                for (Iterator i = sessionContext.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    addToPageContext(key, value);
                }
            }
        }
        
        // Set JSTL localization
        Object locale = request.getAttribute("com.cyderex.struts.LOCALE");
        if (locale != null) {
	        // JSTL formatting tags look for the locale under the ".page" suffixed name for page
	        // scope, and under the plain name.
	        addToPageContext("javax.servlet.jsp.jstl.fmt.locale.page", locale);
	        addToPageContext("javax.servlet.jsp.jstl.fmt.locale", locale);
	        RTXLocalizationService i18NService = getI18NService();
	        // The cast fails with a ClassCastException if the LOCALE attribute is not a Locale.
	        Map localePatterns = i18NService.getLocalePatterns((Locale)locale);
	        for (Iterator i = localePatterns.entrySet().iterator(); i.hasNext(); ) {
	            Map.Entry entry = (Map.Entry)i.next();
	            String typeId = entry.getKey().toString(); 
                // Each pattern is published as typeId plus "Pattern", for example "date" becomes
                // "datePattern". A sub type is also published under its type name, or under its
                // typeId when the name is empty.
                addToPageContext(typeId + "Pattern", entry.getValue());
	            if (i18NService.getSubTypeIds().contains(typeId)) {
                    addToPageContext(StringUtils.defaultIfEmpty(i18NService.getTypeName(typeId), typeId) + "Pattern", 
                            entry.getValue());
	            }
	        }
        }
        
        // Set signer
        RTXSigner signer = Requests.getSigner((HttpServletRequest)request, 
                getModelService().getNavigationSecurityConfig());
        if (signer != null) {
            // A new HashMap is created on each doStartTag call, so the decorator's cache lasts
            // only for this page render.
            addToPageContext("com.cyderex.struts.SIGNER_KEY", new CachedSignerDecorator(new HashMap(), signer));
        }
        
        // Set fast encoder
        URLCodec urlCodec = (URLCodec)servletContext.getAttribute("com.cyderex.struts.URL_CODEC");
        // The codec is taken as stored and may be null if the servlet context lacks it.
        addToPageContext("com.cyderex.struts.FAST_URL_ENCODER", new FastURLEncoder(urlCodec));
        
        // This second pass over the local context runs after the locale and signer steps, so
        // conditions and variables override earlier attributes with the same names.
        if (localContext != null) {
            Map conditions = (Map)localContext.get("com.cyderex.rtx.CONDITIONS");
            if(conditions != null) {
                for (Iterator iter = conditions.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Object value = entry.getValue();
                    if (value instanceof KeyValue) {
                        // A KeyValue condition is published by its inner value, but the form
                        // context further down receives the raw entry values.
                        value = ((KeyValue) value).getValue();
                    }
                    addToPageContext(entry.getKey(), value);
                }
            }
            RTXPageService pageService = getPageService();
            // A page without a service has no alternative ids, and the branch below is skipped.
            Set alternativeIds = pageService != null ? pageService.getAlternativeIds() : SetUtils.EMPTY_SET;
            if (!alternativeIds.isEmpty()) {
                if (conditions == null) {
                    conditions = new HashMap();
                }
                for (Iterator i = alternativeIds.iterator(); i.hasNext(); ) {
                    // Each alternative id names a page attribute, and that attribute's current
                    // value becomes a condition key mapped to TRUE. If the local context already
                    // had a conditions map, that map is changed in place. These entries only reach
                    // the form context, not page attributes.
                    conditions.put(pageContext.getAttribute((String) i.next()), Boolean.TRUE);
                }
            }
            Map variables = (Map)localContext.get("com.cyderex.rtx.VARIABLES");
            if(variables != null) {
                for (Iterator iter = variables.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    addToPageContext(entry.getKey(), entry.getValue());
                }
            }
            // The form context is only rebuilt when the page has a session.
            if (pageContext.getSession() != null) {
                ModuleContext moduleContext = (ModuleContext) localContext.get("mc");
                WRPageFormBean formBean = (WRPageFormBean) localContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
                if(formBean != null) {
                    Map formContext = formBean.getFormContext(); 
                    // Clearing first leaves only this render's entries, so values from an earlier
                    // request cannot linger in the bean.
                    formContext.clear();
                    formContext.put("mc", moduleContext);
                    formContext.put("com.cyderex.rtx.PAGE", page);
                    // The session context and the locale are stored even when null, unlike page
                    // attributes.
                    formContext.put("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
                    formContext.put("com.cyderex.struts.LOCALE", locale);
                    if(conditions != null) {
                        for (Iterator iter = conditions.entrySet().iterator(); iter.hasNext();) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            formContext.put(entry.getKey(), entry.getValue());
                        }
                    }
                    try {
                        // A page without a service has no form-based units.
                        for (Iterator iter = (pageService != null ? pageService.getFormBasedUnits() : SetUtils.EMPTY_SET).iterator(); iter.hasNext();) {
                            ValidationSupport vs = ((RTXFormUnitService)iter.next()).getValidationSupport();
                            if(vs != null) {
                                for (Iterator i = vs.getInputParameterNames().iterator(); i.hasNext(); ) {
                                    String key = (String)i.next();
                                    // Only the input parameters the validation support declares,
                                    // and the local context actually holds, are copied into the
                                    // form context.
                                    if(localContext.containsKey(key)) {
                                        formContext.put(key, localContext.get(key));
                                    }
                                }
                            }
                        }
                    } catch (RTXException e) {
                        throw new JspException("Unable to compute the form context", e);
                    }
                    // Exposes the bean as page plus "FormBean", after its context is complete.
                    pageContext.setAttribute(page + "FormBean", formBean);
                }
            }
        }

        // Store the session context again in the session
        HttpSession session = pageContext.getSession();
        if (session != null) { 
            Object sessionCtx = session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
            if (sessionCtx != null) {
                // Setting the same object again raises the servlet session's attribute-replaced
                // notifications, which re-mark the attribute after this request's changes.
                session.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionCtx);
            }
        }
        
        // The body is written straight to the output, with these attributes visible.
        return EVAL_BODY_INCLUDE;
    }
    
    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        // Clears the page so a pooled tag instance starts from no page.
        this.page = null;
        super.release();
    }
    
    private RTXLocalizationService getI18NService() throws JspException {
        try {
            RTXManager rtx = (RTXManager)pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
            // Any RTXException from the manager is rethrown as a JspException, so a lookup failure
            // aborts the page.
            return rtx.getLocalizationService();
        } catch (RTXException e) {
            throw new JspException(e);
        }
    }

    private ModelService getModelService() throws JspException {
        try {
            RTXManager rtx = (RTXManager)pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
            return rtx.getModelService();
        } catch (RTXException e) {
            throw new JspException(e);
        }
    }

    private RTXPageService getPageService() throws JspException {
        try {
            RTXManager rtx = (RTXManager)pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
            // Returns null when no service exists for the page. Callers then treat the page as
            // having no alternative ids, no form units and no protection.
            if(!rtx.serviceExists(page)) {
                return null;
            }
            return rtx.getPageService(page);
        } catch (RTXException e) {
            throw new JspException(e);
        }
    }
    
    private void setCacheHeaders() {
        try {
            RTXPageService pageService = getPageService();
            // Reads "mc" from the page attributes, so this must run after doStartTag has published
            // it.
            ModuleContext moduleContext = (ModuleContext) pageContext.getAttribute("mc");
            if ((pageService != null && pageService.isProtected()) || 
                    (moduleContext != null && moduleContext.isProtected())) {
                HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
                // These three headers cover HTTP/1.1 and HTTP/1.0 caches, and the negative Expires
                // value marks the response as already expired.
                response.setHeader("Cache-Control", "no-store,no-cache, must-revalidate");
                response.setDateHeader("Expires", -1);
                response.setHeader("Pragma", "No-cache");
            }
        } catch (Throwable t) {
            // ignore
        }
    }
    
    private void addToPageContext(Object key, Object value) {
        // A null key or value is skipped rather than removing an existing attribute, so earlier
        // values survive.
        if (key != null && value != null) {
            pageContext.setAttribute(key.toString(), value);
        }
    }

}
