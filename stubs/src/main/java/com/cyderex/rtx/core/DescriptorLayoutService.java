// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;

/**
 * The "_layout" service. A layout resource of the model, {@code <layoutResource id>text</layoutResource>},
 * or the content given in its place, has each ${name} replaced by the variable of that name, else
 * the page-context entry, else the session-context entry; an unknown name is left as it is.
 */
public class DescriptorLayoutService implements LayoutService {

    private final RTXManager rtx;
    private final DescriptorModelService model;

    public DescriptorLayoutService(RTXManager rtx, DescriptorModelService model) {
        this.rtx = rtx;
        this.model = model;
    }

    public String getId() {
        return "_layout";
    }

    public RTXManager getManager() {
        return rtx;
    }

    public String evaluateResourceContent(String resourceName, String initialContent, Map variables,
        Map localContext, Map sessionContext) throws RTXException {
        String content = initialContent;
        if (StringUtils.isEmpty(content)) {
            Element resource = model.find("layoutResource", resourceName);
            if (resource == null) throw new RTXException("Unknown layout resource '" + resourceName + "'");
            content = resource.getText();
        }
        Map values = new HashMap();
        if (sessionContext != null) values.putAll(sessionContext);
        if (localContext != null) values.putAll(localContext);
        values.putAll(variables);
        return StrSubstitutor.replace(content, values);
    }
}
