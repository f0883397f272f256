package com.cyderex.struts;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.PropertyMessageResourcesFactory;

/**
 * Message resources factory declared in struts-config.xml: it creates the
 * {@link WRPropertyMessageResources} bundle that the plug-in hands to the runtime.
 */
public class WRPropertyMessageResourcesFactory extends PropertyMessageResourcesFactory {

    private static final long serialVersionUID = 1L;

    public MessageResources createResources(String config) {
        return new WRPropertyMessageResources(this, config, getReturnNull(), Locale.getDefault());
    }
}
