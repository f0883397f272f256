// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.RuntimeManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A stand-alone application of one model: its runtime manager is built from the module's
 * configuration; the application is named by the model's "application" attribute.
 */
public class DefaultApplicationInstanceProvider implements RTXApplication {

    private final RuntimeConfiguration config;
    private final RTXManager rtx;
    private final Set startedModels = new LinkedHashSet();

    public DefaultApplicationInstanceProvider(RuntimeConfiguration config) {
        this.config = config;
        this.rtx = new RuntimeManager(this, config);
    }

    public RTXManager createRuntimeManager(RuntimeConfiguration config) {
        return new RuntimeManager(this, config);
    }

    public RuntimeConfiguration getConfiguration() {
        return config;
    }

    public Collection getModelIds() {
        return Collections.singleton(config.getModelId());
    }

    public String getModelName(String modelId) {
        return config.getModelId().equals(modelId) ? config.getName() : null;
    }

    public String getName() {
        return config.getModel().attributeValue("application");
    }

    public RTXManager getRuntimeManager() {
        return rtx;
    }

    public RTXManager getRuntimeManager(String modelId) {
        return config.getModelId().equals(modelId) ? rtx : null;
    }

    public RTXSessionManager getSessionManager() {
        return null;
    }

    public synchronized void notifyCanStart(String modelId) {
        startedModels.add(modelId);
    }

    public synchronized void notifyCanStop(String modelId) {
        startedModels.remove(modelId);
    }

    /** The models started and not yet stopped. */
    public synchronized boolean isStarted(String modelId) {
        return startedModels.contains(modelId);
    }
}
