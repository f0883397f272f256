// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.dom4j.Element;

/**
 * A page of the model: {@code <page id urlName siteView secure protected masterPage>} with
 * {@code <parameter name>} and {@code <unit>} children.
 */
public class DescriptorPageService extends DescriptorService implements RTXPageService {

    public DescriptorPageService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    /**
     * Computes each unit of the page into the page context, under the unit's id, and the page's
     * conditions into the map "com.cyderex.rtx.CONDITIONS"; a protected page needs a user.
     * The context carried by a jump from another site view (request attribute CONTEXT_INIT) gives the page
     * parameters that the page context lacks.
     */
    public void computePage(Map pageContext, Map sessionContext) throws RTXException {
        if (isProtected()) ((ModelAuthenticationService) rtx.getAuthenticationService()).checkUser(getId(), pageContext, sessionContext);
        ServletRequest request = (ServletRequest) pageContext.get("HTTP_SERVLET_REQUEST");
        Map carried = request == null ? null : (Map) request.getAttribute("com.cyderex.rtx.CONTEXT_INIT");
        if (carried != null) {
            for (Iterator i = rtx.getParameterService(getId()).getContainerParameterNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                if (pageContext.get(name) == null && carried.get(name) != null) pageContext.put(name, carried.get(name));
            }
        }
        for (Iterator i = element.elementIterator("unit"); i.hasNext();) {
            DescriptorUnitService unit = (DescriptorUnitService) rtx.getService(((Element) i.next()).attributeValue("id"));
            unit.compute(pageContext, sessionContext);
        }
        Map conditions = new HashMap();
        for (Iterator i = element.elementIterator("condition"); i.hasNext();) {
            String conditionId = ((Element) i.next()).attributeValue("id");
            conditions.put(conditionId, Boolean.valueOf(evaluateCondition(conditionId, null, pageContext, sessionContext)));
        }
        pageContext.put("com.cyderex.rtx.CONDITIONS", conditions);
    }

    public Collection getUnitIds() {
        return values(element, "unit", "id");
    }

    public Collection getFormBasedUnits() throws RTXException {
        List units = new ArrayList();
        for (Iterator i = getUnitIds().iterator(); i.hasNext();) {
            RTXService unit = rtx.getService((String) i.next());
            if (unit instanceof com.cyderex.rtx.RTXFormUnitService) units.add(unit);
        }
        return units;
    }

    public RTXPageService getMasterPageService(ModuleContext moduleContext) throws RTXException {
        String masterPage = element.attributeValue("masterPage");
        return masterPage == null ? null : rtx.getPageService(masterPage);
    }

    public boolean isMasterPageService() {
        return is("master");
    }

    public String getParentContainerId() {
        String area = element.attributeValue("area");
        return area != null ? area : element.attributeValue("siteView");
    }

    public Set getAlternativeIds() {
        Set ids = new HashSet();
        if (element.attributeValue("urlName") != null) ids.add(element.attributeValue("urlName"));
        return ids;
    }

    public boolean isProtected() {
        return is("protected");
    }

    public boolean isSecure() {
        return is("secure");
    }

    public boolean usesClientPropagation() {
        return !is("serverPropagation");
    }

    public boolean usesServerPropagation() {
        return is("serverPropagation");
    }

    /** The link's info when the link leaves this page and its target may be reached; else null. */
    public RTXLinkInfo computeLinkInfo(String linkId, Map localContext, Map sessionContext) throws RTXException {
        RTXLinkInfo info = rtx.getLinkService(linkId).getLinkInfo(localContext);
        return info.isTargetAccessible() ? info : null;
    }

    /** A condition {@code <condition id parameter value>} holds when the parameter has that value. */
    public boolean evaluateCondition(String conditionId, String[] indexes, Map localContext, Map sessionContext)
        throws RTXException {
        Element condition = (Element) element.selectSingleNode("condition[@id='" + conditionId + "']");
        if (condition == null) throw new RTXException("Unknown condition '" + conditionId + "'");
        Object value = localContext.get(condition.attributeValue("parameter"));
        return String.valueOf(condition.attributeValue("value")).equals(value == null ? null : value.toString());
    }

    /** A layout {@code <layout id refreshedBy>} is refreshed when the named parameter is in the context. */
    public Boolean isLayoutRefreshed(String layoutId, Map localContext, Map sessionContext) throws RTXException {
        Element layout = (Element) element.selectSingleNode("layout[@id='" + layoutId + "']");
        return layout == null ? null : Boolean.valueOf(localContext.get(layout.attributeValue("refreshedBy")) != null);
    }
}
