// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.application;

import com.cyderex.rtx.core.RuntimeConfiguration;

/**
 * Creates the application through the named instance provider class, which takes the module's
 * configuration in its constructor.
 */
public class ApplicationFactory {

    public static RTXApplication lookupApplication(String providerClassName, RuntimeConfiguration config)
        throws Exception {
        Class providerClass = Class.forName(providerClassName, true, config.getClassLoader());
        return (RTXApplication) providerClass.getConstructor(new Class[] { RuntimeConfiguration.class })
            .newInstance(new Object[] { config });
    }
}
