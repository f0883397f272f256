// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * The parameters ({@code <id>.params}) of a page or operation: its {@code <parameter name>}
 * children and the parameters of its units; those marked fragment="true" travel as URL fragments.
 */
public class DescriptorParameterService extends DescriptorService implements RTXParameterService {

    public DescriptorParameterService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    public String getId() {
        return super.getId() + ".params";
    }

    public Collection getContainerParameterNames() {
        Set names = new LinkedHashSet(values(element, "parameter", "name"));
        for (Iterator i = element.elementIterator("unit"); i.hasNext();) {
            names.addAll(getContainerParameterNames(((Element) i.next()).attributeValue("id")));
        }
        return names;
    }

    public Collection getContainerParameterNames(Map pageContext) {
        return getContainerParameterNames();
    }

    public Collection getContainerParameterNames(String unitId) {
        Element unit = (Element) element.selectSingleNode("unit[@id='" + unitId + "']");
        String name = unit == null ? null : unit.attributeValue("parameter");
        return name == null ? Collections.EMPTY_SET : Collections.singleton(name);
    }

    public String getParentModuleId() {
        String area = element.attributeValue("area");
        return area != null ? area : element.attributeValue("siteView");
    }

    public Collection getPreservedByFormsParameterGroups() {
        return Collections.EMPTY_LIST;
    }

    public String[] getURLFragments() {
        List names = new ArrayList();
        for (Iterator i = element.elementIterator("parameter"); i.hasNext();) {
            Element parameter = (Element) i.next();
            if ("true".equals(parameter.attributeValue("fragment"))) names.add(parameter.attributeValue("name"));
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public boolean isLinkIdRequired() {
        return is("linkIdRequired");
    }
}
