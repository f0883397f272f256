// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Element;

/**
 * A link of the model: {@code <link id source target landmark following>} with
 * {@code <parameter name from>} children, each carrying the source's context value "from" (or
 * the same name) to the target's parameter "name".
 */
public class DescriptorLinkService extends DescriptorService implements RTXLinkService, RTXLinkInfo {

    public DescriptorLinkService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    public RTXLinkInfo getLinkInfo() {
        return this;
    }

    public RTXLinkInfo getLinkInfo(Map localContext) {
        return this;
    }

    public RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) {
        return this;
    }

    public String getFollowingLink() {
        return element.attributeValue("following");
    }

    public RTXPageActions getPageActions() {
        return null;
    }

    public Map computeLinkParameters(Map localContext, Map sessionContext, String[] positions, boolean selectiveRefresh)
        throws RTXException {
        Map parameters = new HashMap();
        for (Iterator i = element.elementIterator("parameter"); i.hasNext();) {
            Element parameter = (Element) i.next();
            Object value = localContext.get(parameter.attributeValue("from", parameter.attributeValue("name")));
            if (value != null) parameters.put(parameter.attributeValue("name"), value);
        }
        return parameters;
    }

    /** The link's parameters read from the form bean's properties of the same "from" name. */
    public Map computeFormParameters(RTXFormBean formBean) {
        Map parameters = new HashMap();
        for (Iterator i = element.elementIterator("parameter"); i.hasNext();) {
            Element parameter = (Element) i.next();
            try {
                Object value = PropertyUtils.getProperty(formBean, parameter.attributeValue("from", parameter.attributeValue("name")));
                if (value != null) parameters.put(parameter.attributeValue("name"), value);
            } catch (Exception e) {
                // not a form field: the parameter is not carried by the form
            }
        }
        return parameters;
    }

    public boolean createNewMultiSession() {
        return is("newSession");
    }

    public Set getPreservedTargetParameterNames(boolean selectiveRefresh) {
        return new HashSet();
    }

    public Collection getPropagatedTargetParameterNames() {
        return values(element, "parameter", "name");
    }

    public String getSourceId() {
        return element.attributeValue("source");
    }

    public String getSourcePage() {
        return element.attributeValue("source");
    }

    public String getTargetId() {
        return element.attributeValue("target");
    }

    public boolean isCompanion() {
        return false;
    }

    public boolean isLandmarkLink() {
        return is("landmark");
    }

    public boolean isLinkIdRequiredByTarget() {
        return is("linkIdRequired");
    }

    public boolean isSecure() {
        Element target = model().find(getTargetId());
        return target != null && "true".equals(target.attributeValue("secure"));
    }

    public boolean isStartPageIdRequiredByTarget() {
        return false;
    }

    /** A protected target is reached only with a user in the session context. */
    public boolean isTargetAccessible() {
        Element target = model().find(getTargetId());
        if (target == null || !"true".equals(target.attributeValue("protected"))) return true;
        Map sessionContext = ThreadLocalContext.getSessionContext();
        return sessionContext != null && sessionContext.get("UserCtxParam") != null;
    }
}
