// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXAccessAware;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * An operation of the model: {@code <operation id kind siteView protected>} working on the value
 * of its first {@code <parameter name>} in the operation context. It answers "error" when the
 * value is missing, else: kind "store" keeps the value in the session context under the
 * parameter's name (with format="json" the value is a JSON object whose fields are kept), kind
 * "upper" gives its upper case as the output named by "result", kind "redirect" answers
 * "redirect.<url><value>"; then "success". When its link for that result leads to a site view,
 * the operation jumps there: it registers the web layer's RedirectInfo, which carries its input,
 * and answers "forward.<the web layer's redirect action path>". Kind "logout" takes no parameter:
 * it asks the web layer to invalidate the session, or only to clear it with clearSession="true",
 * and answers "success".
 */
public class DescriptorOperationService extends DescriptorService implements RTXOperationUnitService, RTXAccessAware {

    private static final Log LOG = LogFactory.getLog(DescriptorOperationService.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String REDIRECT_ACTION = "com.cyderex.struts.actions.RedirectAction";

    public DescriptorOperationService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        if ("logout".equals(element.attributeValue("kind"))) {
            operationContext.put(is("clearSession") ? "CLEAR_SESSION" : "INVALIDATE_SESSION", Boolean.TRUE);
            return new Result("success", new HashMap());
        }
        String parameter = element.element("parameter").attributeValue("name");
        String value = BeanHelper.asString(operationContext.get(parameter));
        Map output = new HashMap();
        if (StringUtils.isBlank(value)) return new Result("error", output);
        String kind = element.attributeValue("kind");
        if ("store".equals(kind) && "json".equals(element.attributeValue("format"))) {
            for (Iterator i = readJson(value).fields(); i.hasNext();) {
                Map.Entry field = (Map.Entry) i.next();
                sessionContext.put(field.getKey(), ((JsonNode) field.getValue()).asText());
            }
        } else if ("store".equals(kind)) {
            sessionContext.put(parameter, value);
        } else if ("upper".equals(kind)) {
            output.put(element.attributeValue("result"), value.toUpperCase());
        } else if ("redirect".equals(kind)) {
            return new Result("redirect." + element.attributeValue("url") + encode(value), output);
        } else {
            throw new RTXException("Unknown kind '" + kind + "' of operation '" + getId() + "'");
        }
        String linkId = rtx.getOperationContextService(getId()).getPrimaryOutgoingLink("success");
        String target = StringUtils.isBlank(linkId) ? null : rtx.getLinkService(linkId).getLinkInfo().getTargetId();
        if (model().isSiteView(target)) {
            return new Result(jump(target, Collections.singletonMap(parameter, value), operationContext, sessionContext), output);
        }
        return new Result("success", output);
    }

    private JsonNode readJson(String value) throws RTXException {
        try {
            return JSON.readTree(value);
        } catch (IOException e) {
            throw new RTXException("Unable to read the JSON input of operation '" + getId() + "'", e);
        }
    }

    private static String encode(String value) throws RTXException {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RTXException("Unable to encode '" + value + "'", e);
        }
    }

    /** Registers the jump to the site view of this model; the result code leads to the redirect action. */
    private String jump(String siteViewId, Map parameters, Map operationContext, Map sessionContext) throws RTXException {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class action = Class.forName(REDIRECT_ACTION, true, loader);
            Object info = Class.forName(REDIRECT_ACTION + "$RedirectInfo", true, loader)
                .getConstructor(new Class[] { String.class, String.class, Map.class, Map.class })
                .newInstance(new Object[] { null, model().getModelId() + "." + siteViewId, parameters, operationContext });
            info.getClass().getMethod("register", new Class[] { Map.class, Map.class })
                .invoke(info, new Object[] { operationContext, sessionContext });
            return "forward." + action.getField("ACTION_PATH").get(null);
        } catch (Exception e) {
            throw new RTXException("Unable to jump from operation '" + getId() + "' to site view '" + siteViewId + "'", e);
        }
    }

    /** A protected operation is run only with a user in the session context. */
    public boolean isAccessible(Map localContext, Map sessionContext) {
        return !is("protected") || sessionContext.get("UserCtxParam") != null;
    }

    public Log getLog() {
        return LOG;
    }

    public void logInfo(String message) {
        LOG.info(new StringBuffer("[").append(getId()).append("] ").append(message).toString());
    }

    /** The result bean of an operation: its result code and the values it gives to the context. */
    public static class Result {
        private final String resultCode;
        private final Map output;

        Result(String resultCode, Map output) {
            this.resultCode = resultCode;
            this.output = output;
        }

        public String getResultCode() {
            return resultCode;
        }

        public Map getOutput() {
            return output;
        }
    }
}
