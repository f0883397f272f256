// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/** Base of the services built from one element of the model descriptor. */
public abstract class DescriptorService implements RTXService {

    protected final RTXManager rtx;
    protected final Element element;

    protected DescriptorService(RTXManager rtx, Element element) {
        this.rtx = rtx;
        this.element = element;
    }

    public String getId() {
        return element.attributeValue("id");
    }

    public String getName() {
        return element.attributeValue("name");
    }

    public RTXManager getManager() {
        return rtx;
    }

    protected boolean is(String attribute) {
        return "true".equals(element.attributeValue(attribute));
    }

    /** The values of an attribute of the children of an element with the given name. */
    protected static List values(Element parent, String childName, String attribute) {
        List values = new ArrayList();
        for (Iterator i = parent.elementIterator(childName); i.hasNext();) {
            values.add(((Element) i.next()).attributeValue(attribute));
        }
        return values;
    }

    protected DescriptorModelService model() {
        return (DescriptorModelService) ((RuntimeManager) rtx).getModelService();
    }
}
