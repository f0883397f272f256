/*
 * Converts between a target plus its parameters and a list of slash-separated URL fragments, in
 * both directions. computePath writes the application-wide fragments from the model service first:
 * the "targetURLName" slot takes the target's name and every other slot takes a session-context
 * value. The target's own fragments from its "<targetId>.params" service follow, and null or blank
 * values become "-". processRequest reads a request path back in the same positional order. It
 * resolves the target through getModuleId, stores application values in the session context and
 * target values as request attributes, and returns a "/name<ext>" path. Both directions read the
 * manager and helpers from servlet-context attributes keyed by WRGlobals.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class URLFragmentsHelper.
 */
public class URLFragmentsHelper {

    /** Path separator. */
    private static final String PATH_SEP = "/";

    /**
     * Instantiates a new URL fragments helper.
     */
    private URLFragmentsHelper() {
    }

    /**
     * Compute path.
     *
     * @param targetId       the target id
     * @param servletContext the servlet context
     * @param sessionContext the session context
     * @param targetParams   the target params
     * @return the path
     * @throws RTXException   the RTX exception
     * @throws EncoderException the encoder exception
     */
    public static String[] computePath(String targetId, ServletContext servletContext, Map sessionContext, Map targetParams) throws RTXException, EncoderException {
        // Unlike processRequest, this method does not fall back to the session's servlet context
        // to find the manager.
        RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
        ModelService ms = rtx.getModelService();
        HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);

        List path = new ArrayList();
        String[] baseURLFragments = ms.getApplicationURLFragments();
        if (!ArrayUtils.isEmpty(baseURLFragments)) {
            for (int i = 0; i < baseURLFragments.length; i++) {
                // The literal "targetURLName" marks the target's own slot. It takes the model's
                // URL name, or the raw targetId when that name is null or empty. For example,
                // slots {"lang","targetURLName"} with URL name "home" give the serialized session
                // "lang" value followed by "home".
                if ("targetURLName".equals(baseURLFragments[i])) {
                    path.add(StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId));
                } else {
                    // Other slot names are used as session-context keys, and encodeValue writes
                    // "-" for a missing or blank value so later slots keep their positions.
                    String[] values = BeanHelper.asStringArray(sessionContext.get(baseURLFragments[i]));
                    path.add(encodeValue(values, requestHelper));
                }
            }
        }
        
        // Per-target fragments come from a service named "<targetId>.params". Without that
        // service, only the application fragments are returned.
        String paramServiceId = targetId + ".params";
        if (!rtx.serviceExists(paramServiceId)) {
            return removeEndingBlankFragments(path);
        }
        
        RTXParameterService paramService = (RTXParameterService) rtx.getService(paramServiceId);
        String[] targetURLFragments = paramService.getURLFragments();
        if (ArrayUtils.isEmpty(targetURLFragments)) {
            return removeEndingBlankFragments(path);
        }
        // With no application fragments, the target name is written first so that processRequest
        // can read it at position 0.
        if (path.isEmpty()) {
            path.add(StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId));
        }
        for (int i = 0; i < targetURLFragments.length; i++) {
            // remove() takes each value out of targetParams, so the map left to the caller holds
            // only the parameters that were not put into the path.
            String[] values = BeanHelper.asStringArray(targetParams.remove(targetURLFragments[i]));
            path.add(encodeValue(values, requestHelper));
        }
        return removeEndingBlankFragments(path); 
    }
    
    /**
     * Removes the ending blank fragments.
     *
     * @param path the path
     * @return the string[]
     */
    private static String[] removeEndingBlankFragments(List path) {
        // Only trailing "-" placeholders are dropped, and inner ones stay to hold positions. For
        // example, ["home","-","x","-","-"] becomes ["home","-","x"], and an empty list gives an
        // empty array.
        while (!path.isEmpty() && "-".equals(path.get(path.size()-1))) {
            path.remove(path.size()-1);
        }
        return (String[]) path.toArray(ArrayUtils.EMPTY_STRING_ARRAY); 
    }

    /**
     * Process request.
     *
     * @param request        the request
     * @param servletContext the servlet context
     * @return the string
     * @throws RTXException         the RTX exception
     * @throws DecoderException the decoder exception
     */
    public static String processRequest(HttpServletRequest request, ServletContext servletContext) throws RTXException, DecoderException {
        // The context path and the leading slash are stripped. For example, context "/app" and URI
        // "/app/en/home.do" give "en/home.do".
        String requestPath = request.getRequestURI();		
        requestPath = StringUtils.removeStart(requestPath, request.getContextPath()); //remove context path		
        requestPath = StringUtils.removeStart(requestPath, PATH_SEP); //remove first /		
        // The stripped path and the raw query string are saved as request attributes before the
        // path is parsed.
        request.setAttribute("com.cyderex.ORIGINAL_SERVLET_PATH", requestPath);		
        request.setAttribute("com.cyderex.ORIGINAL_QUERY_STRING", request.getQueryString());		
        return processRequest(requestPath, request, servletContext);	
    }	

    /**
     * Process request.
     *
     * @param requestPath    the request path
     * @param request        the request
     * @param servletContext the servlet context
     * @return the string
     * @throws RTXException         the RTX exception
     * @throws DecoderException the decoder exception
     */
    public static String processRequest(String requestPath, HttpServletRequest request, ServletContext servletContext) throws RTXException, DecoderException {
        // StringUtils.split skips empty tokens, so "a//b" gives ["a","b"], and an empty path or
        // one made only of slashes gives no fragments and a null result.
        String[] requestFragments = StringUtils.split(requestPath, PATH_SEP);
        if (ArrayUtils.isEmpty(requestFragments)) {
            return null;
        }
        for (int i=0; i<requestFragments.length; i++) {
        		// A ";jsessionid" path parameter added by servlet URL rewriting is cut from each
        		// fragment so it does not become part of a value or of the target name.
        		requestFragments[i] = StringUtils.substringBefore(requestFragments[i], ";jsessionid");
        }
        int requestURLFragmentsSize = requestFragments.length;
        RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
        if (rtx == null) {
            // getSession(false) looks only at an existing session and never creates one just to
            // find another servlet context.
            HttpSession session = request.getSession(false);
            if (session != null) {
                servletContext = session.getServletContext();
                rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
            }
        }
        // Without a manager no path can be resolved.
        if (rtx == null) {
            return null;
        }
        ModelService ms = rtx.getModelService();
        HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);
        URLCodec urlCodec = (URLCodec) servletContext.getAttribute(WRGlobals.URL_CODEC_KEY);
        // The extension defaults to ".do" when the attribute is missing or empty.
        String urlExtension = StringUtils.defaultIfEmpty((String) servletContext.getAttribute(WRGlobals.URL_EXT_KEY), ".do");
        
        int baseURLFragmentsSize = 0;
        String moduleId = null;
        String targetPath = null;
        String[] baseURLFragments = rtx.getModelService().getApplicationURLFragments();
        if (!ArrayUtils.isEmpty(baseURLFragments)) {
            baseURLFragmentsSize = baseURLFragments.length;
            int targetURLNameIndex = ArrayUtils.indexOf(baseURLFragments, "targetURLName");
            // The request needs more fragments than the marker's index to contain the target name.
            // For example, a marker at index 1 needs at least two fragments.
            if (requestFragments.length <= targetURLNameIndex) {
                return null;
            }
            targetPath = requestFragments[targetURLNameIndex];
            // A name with a dot after its first character must end with the extension. With ".do",
            // "home.do" and "home" are accepted, but "style.css" gives null.
            if (targetPath.indexOf(".") > 0 && !targetPath.endsWith(urlExtension)) {
                return null;
            }
            // The extension is removed before the lookup, so "home.do" and "home" resolve the same
            // way.
            moduleId = getModuleId(StringUtils.removeEnd(targetPath, urlExtension), ms);
            if (moduleId == null) {
                return null;
            }
            // Cookies are read before the application values are written. The target-name slot is
            // skipped, and fragments that decode to null ("-" or blank) leave existing session
            // entries unchanged.
            Map sessionContext = requestHelper.locateSessionContext(request);
            CookiesHelper.readCookies(request, rtx);
            // Only the positions present in both the request and the configuration are read, so a
            // short request leaves the later session keys untouched.
            int size = Math.min(requestURLFragmentsSize, baseURLFragmentsSize);
            for (int i=0; i<size; i++) {
            		Object value = decodeValue(requestFragments[i], requestHelper, urlCodec);
            		if (value != null && i != targetURLNameIndex) {
            		    sessionContext.put(baseURLFragments[i], value);
            		}
            }
        } else {
            // Without application fragments the target name comes first, as computePath writes
            // it, and the target's values follow it.
            baseURLFragmentsSize = 1;
            targetPath = requestFragments[0];
            moduleId = getModuleId(StringUtils.removeEnd(targetPath, urlExtension), ms);
            if (moduleId == null) {
                return null;
            }
        }

        // Without a "<moduleId>.params" service, as in computePath, the target has no fragments.
        RTXParameterService paramService = rtx.serviceExists(moduleId + ".params")
            ? (RTXParameterService) rtx.getService(moduleId + ".params") : null;
        String[] targetURLFragments = paramService != null ? paramService.getURLFragments() : null;
        if (!ArrayUtils.isEmpty(targetURLFragments)) {
            // Target values start right after the application fragments. For example, with 2
            // application slots, target fragments {"id","page"} and request "en/home/42", fragment
            // 2 is decoded into attribute "id", and "page" is not set.
            int size = Math.min(requestURLFragmentsSize, baseURLFragmentsSize + targetURLFragments.length);
            for (int i=baseURLFragmentsSize; i<size; i++) {
            		Object value = decodeValue(requestFragments[i], requestHelper, urlCodec);
            		if (value != null) {
                    request.setAttribute(targetURLFragments[i-baseURLFragmentsSize], value);
            		}
            }
        }
        
        // The target is normalized to a leading-slash path with the extension, so "home" and
        // "home.do" both become "/home.do". The returned path is built from the URL name, not from
        // the module id.
        if (!targetPath.startsWith(PATH_SEP)) {
            targetPath = PATH_SEP + targetPath;
        }
        if (!targetPath.endsWith(urlExtension)) {
            targetPath += urlExtension;
        }

        return targetPath;
    }

    /**
     * Gets the module id.
     *
     * @param targetURLName the target URL name
     * @param ms            the model service
     * @return the module id
     */
    private static String getModuleId(String targetURLName, ModelService ms) {
        // A blank name gives null. The model maps the URL name to a module id, falling back to the
        // name itself. A site view is replaced by its home page and an area by its default page.
        // The result is returned only if the manager has a service with that id.
        if (!StringUtils.isBlank(targetURLName)) {
            String moduleId = StringUtils.defaultIfEmpty(ms.getModuleId(targetURLName), targetURLName);
            if (ms.isSiteView(moduleId)) {
                moduleId = ms.getHomePageBySiteView(moduleId);
            } else if (ms.isArea(moduleId)) {
                moduleId = ms.getDefaultPageByArea(moduleId);
            }
            if (ms.getManager().serviceExists(moduleId)) {
                return moduleId;
            }
        }
        return null;
    }

    /**
     * Encode value.
     *
     * @param value the value
     * @return the string
     * @throws EncoderException the encoder exception
     */
    private static String encodeValue(Object value, HttpRequestHelper requestHelper) throws EncoderException {
        if (value == null) {
            // "-" is the placeholder that decodeValue reads back as no value, which keeps the
            // empty positions in the round trip.
            return "-";
        }
        String str = Requests.serializeValue(value);
        if (StringUtils.isBlank(str)) {
            return "-";
        }
        return str;
    }

    /**
     * The main method.
     *
     * @param args the arguments
     * @throws Exception the exception
     */
    public static void main(String[] args) throws Exception {
        URLCodec codec = new URLCodec("UTF-8");
        System.out.println(codec.encode("foobar"));
    }

    /**
     * Decode value.
     *
     * @param value the value
     * @return the object
     * @throws DecoderException the decoder exception
     */
    private static Object decodeValue(String value, HttpRequestHelper requestHelper, URLCodec urlCodec) throws DecoderException {
        // A blank fragment or "-" gives null. Otherwise a literal "%20" becomes a space before the
        // codec decodes the rest, and the result is then deserialized.
        if (!StringUtils.isBlank(value) && !"-".equals(value)) {
            value = urlCodec.decode(StringUtils.replace(value, "%20", " "));
            Object objectValue = Requests.deserializeValue(value);
            if (objectValue instanceof Object[]) {
                Object[] objectArray = (Object[]) objectValue;
                if (!ArrayUtils.isEmpty(objectArray)) {
                    for (int i=0; i<objectArray.length; i++) {
                        if (objectArray[i] instanceof String) {
                            // "%2F" and "%5C" that are still present after URL decoding and
                            // deserialization are turned back into "/" and "\" in each string
                            // element.
                            objectArray[i] = StringUtils.replace((String) objectArray[i], "%2F", "/");
                            objectArray[i] = StringUtils.replace((String) objectArray[i], "%5C", "\\");
                        }
                    }
                    // A one-element array is unwrapped to its element, and an empty array gives
                    // null.
                    if (objectArray.length == 1)
                        return objectArray[0];
                    return objectArray;
                } 
                return null;
            } 
            // A result that is not an array is cast to String here, so deserializeValue must
            // return either a String or an Object[].
            objectValue = StringUtils.replace((String) objectValue, "%2F", "/");
            objectValue = StringUtils.replace((String) objectValue, "%5C", "\\");
            return objectValue;
        }
        return null;
    }
}
