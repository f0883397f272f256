/*
 * Static helpers for JSP EL expressions that read page state from fixed page context attributes
 * and delegate to the runtime page service. That state is the page context map, the session
 * context map and the RTXPageService. Link info and condition results are cached in the page
 * context, so repeated calls during one page reuse them. The remaining helpers cover URL encoding
 * of a path's last segment, string abbreviation, layout resource expansion, layout refresh lookup
 * and window detection from the multi-page state.
 */
package com.cyderex.struts.el;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LayoutService;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.struts.FastURLEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.taglib.TagUtils;

/**
 * Provides facility methods to be accessed with EL language
 * 
 */
public final class ELFunctions {

	/**
	 * These page context attributes are copied into the variable map passed to layout resource
	 * expansion.
	 */
	private static final List PAGE_CONTEXT_COPIED_ATTRIBUTES;
	static {
		List l = new ArrayList();
		l.add("wrBaseURI");
		l.add("wrAjax");
		l.add("wrBoxed");
		PAGE_CONTEXT_COPIED_ATTRIBUTES = Collections.unmodifiableList(l);
	}
	
	private ELFunctions() {
	}

	public static String encodeURL(Object obj, PageContext pageContext) {
		FastURLEncoder urlEncoder = (FastURLEncoder)pageContext.getAttribute("com.cyderex.struts.FAST_URL_ENCODER");
		// Without an encoder in the page context, or with a null value, the value is returned as a
		// string unchanged; ObjectUtils.toString gives "" for null.
		if (urlEncoder == null || obj == null) return ObjectUtils.toString(obj);
		String path = obj.toString();
		try {
			// Only the last path segment is encoded, and any "+" in the encoder output becomes
			// "%20". For example, "img/my file.png" keeps "img/" and encodes only "my file.png".
			int sepIndex = path.lastIndexOf('/');
			if (sepIndex==-1) {
				return StringUtils.replace(urlEncoder.encode(path), "+", "%20");
			} else {
				return path.substring(0, sepIndex) + '/' + StringUtils.replace(urlEncoder.encode(path.substring(sepIndex+1)), "+", "%20");
			}
		} catch (EncoderException e) {
			// On an encoding failure the raw path is returned.
			return path;
		}
	}
	
	public static String abbreviate(Object obj , int maxWidth) {
		if (obj==null) return null;
		// StringUtils.abbreviate throws IllegalArgumentException when maxWidth is below 4.
		return StringUtils.abbreviate(obj.toString(), maxWidth);
	}
	
	public static String getStartOperation(PageContext pageContext) {
		Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		// The page context map must be present; the start operation is read under key "so".
		return (String)localContext.get("so");
	}
	
	/**
	 * Calculates if the parameter link is accessible
	 * 
	 * @param link
	 * @param pageContext
	 * @return accessibility boolean
	 */
	public static boolean isTargetAccessible(String link, PageContext pageContext) {
		// Computed link info is cached under the link name itself as a page context attribute.
		Object linkInfoObj = pageContext.getAttribute(link);
		if (linkInfoObj instanceof RTXLinkInfo) {
			return ((RTXLinkInfo)linkInfoObj).isTargetAccessible();
		} else {
			try {
				Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
				Map sessionContext = (Map)pageContext.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
				RTXPageService pageService = (RTXPageService)pageContext.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
				RTXLinkInfo linkInfo = pageService.computeLinkInfo(link, localContext, sessionContext);
				// Null link info and RTXException both count as not accessible. They are not
				// cached, so the next call computes them again.
				if (linkInfo==null) return false;
				pageContext.setAttribute(link, linkInfo);
				return linkInfo.isTargetAccessible();
			} catch (RTXException e) {
				return false;
			}
		}
	}
	
	/**
	 * Evaluates the given condition, caching the result in the page context
	 * 
	 * @param conditionId
	 * @param indexes
	 * @param pageContext
	 * @return evaluation
	 */
	public static boolean evaluateCondition(String conditionId, Object indexes, PageContext pageContext) {
		// The condition cache lives in the page context, so it is shared by all calls within one
		// page.
		Map conditions = (Map)pageContext.getAttribute("__conditions");
		if (conditions==null) {
			conditions = new HashMap();
			pageContext.setAttribute("__conditions", conditions);
		}
		String temp = indexes!=null ? indexes.toString() : null;
		// Indexes are comma-separated page context attribute names, and each name is replaced by
		// its attribute's value as a string. With "i,j", i=2 and j=5, the cache key for "cond" is
		// "cond_{2,5}"; with no indexes it is "cond_{}".
		String[] _indexes = StringUtils.isBlank(temp) ? null : StringUtils.split(temp, ",");
		try {
			if (_indexes != null) {
				for (int i=0;i<_indexes.length;i++) {
					_indexes[i] = BeanHelper.asString(pageContext.getAttribute(_indexes[i]));
				}
			}
			String key = conditionId + "_" + ArrayUtils.toString(_indexes);
			if (conditions.containsKey(key)) return Boolean.TRUE.equals(conditions.get(key));
			Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			Map sessionContext = (Map)pageContext.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			RTXPageService pageService = (RTXPageService)pageContext.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
			boolean eval = pageService.evaluateCondition(conditionId, _indexes, localContext, sessionContext);
			// Any exception yields false, and that false is not cached.
			conditions.put(key, eval);
			return eval;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Expands the specified resource content through the layout service.
	 *    
	 * @param resourceName the identifier of the resource to expand
	 * @param initialContent the string to expand (may be null)
	 * @param pageContext
	 * @return expanded content
	 */
	public static String expandLayoutResourceContent(String resourceName, String initialContent, PageContext pageContext) {
		if (resourceName == null) {
			throw new NullPointerException();
		}
		// Variables visible to the layout service are the copied attributes, the page context and
		// the user locale.
		Map vars = new HashMap();
		for (Iterator iter = PAGE_CONTEXT_COPIED_ATTRIBUTES.iterator(); iter.hasNext(); ) {
			String name = (String) iter.next();
			vars.put(name, pageContext.getAttribute(name));
		}
		vars.put("pageContext", pageContext);
		vars.put("locale", TagUtils.getInstance().getUserLocale(pageContext, null));
		try {
			Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			Map sessionContext = (Map)pageContext.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			RTXPageService pageService = (RTXPageService)pageContext.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
			LayoutService resourcesService = (LayoutService)pageService.getManager().getService("_layout");
			return resourcesService.evaluateResourceContent(resourceName, initialContent, vars, localContext, sessionContext);
		} catch (Exception e) {
			// Any failure, including a missing page service, is rethrown as a RuntimeException.
			throw new RuntimeException("Error expanding layout resource content", e);
		}
	}
	
	/**
	 * Returns the refresh status of the first layout, among the given ones,
	 * that is known to the page logic.
	 *   
	 * @param layoutIds comma-separated list of layout identifiers
	 * @param pageContext
	 * @return true if the layout has been refreshed
	 */
	public static boolean isLayoutRefreshed(String layoutIds, PageContext pageContext) {
		// StringUtils.split returns null for null and an empty array for an empty string; both are
		// rejected.
		String[] _layoutIds = StringUtils.split(layoutIds, ",");
		if (_layoutIds == null || _layoutIds.length <= 0) {
			throw new IllegalArgumentException("No layout identifiers provided");
		}
		Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		Map sessionContext = (Map)pageContext.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
		RTXPageService pageService = (RTXPageService)pageContext.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
		for (int i = 0; i < _layoutIds.length; i++) {
			try {
				Boolean refreshed = pageService.isLayoutRefreshed(_layoutIds[i], localContext, sessionContext);
				// A null result means the page logic does not know that layout, so the next one is
				// tried. For "a,b", with a unknown and b refreshed, the result is true.
				if (refreshed == null) continue;
				return refreshed.booleanValue();
			} catch (RTXException e) {
				throw new RuntimeException("Error evaluating layout", e);
			}
		}
		// This is reached only when every listed layout is unknown.
		throw new IllegalArgumentException("None among layouts '" + layoutIds + "' is known to the page logic");
	}
	
	
	/**
	 * Calculates if the page is being executed inside a window component
	 * 
	 * @param pageContext
	 * @return true if Page is executed inside a Window
	 */
	public static boolean isWindow(PageContext pageContext) {
		ServletRequest request = pageContext.getRequest();
		MultiPageManagerService.MultiPageState mpState = ((MultiPageManagerService.MultiPageState) request.getAttribute("com.cyderex.struts.MULTI_PAGE_STATE"));
		if (mpState!=null) {
			// The page counts as a window only when the reached page local depth is positive.
			// Without a multi-page state the result is false.
			if (mpState.getReachedPageLocalDepth()>0) return true;
			return false;
		}

		return false;
	}
}
