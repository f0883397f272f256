// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import org.dom4j.Element;

/** The access service of the model's "access" element: the domain name of its protected modules. */
public class DescriptorAccessService implements AccessService, RTXService {

    private final RTXManager rtx;
    private final Element access;

    public DescriptorAccessService(RTXManager rtx, Element access) {
        this.rtx = rtx;
        this.access = access;
    }

    public String getId() {
        return "_access";
    }

    public RTXManager getManager() {
        return rtx;
    }

    public String getModuleDomainName() {
        return access == null ? null : access.attributeValue("moduleDomainName");
    }
}
