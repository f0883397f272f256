// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * A content unit {@code <unit id parameter>}: it shows the value of its parameter, or, when it
 * holds {@code <row key value>} rows, the value of the row that its parameter picks.
 */
public class DescriptorUnitService extends DescriptorService {

    public DescriptorUnitService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    public void compute(Map pageContext, Map sessionContext) {
        Object key = pageContext.get(element.attributeValue("parameter"));
        Object value = key;
        if (element.element("row") != null) {
            value = null;
            for (Iterator i = element.elementIterator("row"); i.hasNext();) {
                Element row = (Element) i.next();
                if (row.attributeValue("key").equals(key == null ? null : key.toString())) value = row.attributeValue("value");
            }
        }
        pageContext.put(getId(), value);
    }
}
