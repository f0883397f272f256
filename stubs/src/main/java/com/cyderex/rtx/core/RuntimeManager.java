// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.blob.BLOBService;
import com.cyderex.rtx.db.SearchIndexerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * The runtime manager of one module: its application context and the services that the model
 * descriptor defines, created on first use and kept by id.
 */
public class RuntimeManager implements RTXManager {

    private final RTXApplication application;
    private final RuntimeConfiguration config;
    private final Map applicationContext = new HashMap();
    private final Map services = new HashMap();
    private final long startTimeMillis = System.currentTimeMillis();
    private final DescriptorModelService modelService;
    private final RTXLocalizationService localizationService;

    public RuntimeManager(RTXApplication application, RuntimeConfiguration config) {
        this.application = application;
        this.config = config;
        this.modelService = new DescriptorModelService(this, config.getModel());
        register(modelService);
        register(new SessionSubContextManager(this));
        register(new DefaultMultiPageManager(this));
        register(new BLOBService(this));
        register(new JobManagerService(this, config.getModel()));
        register(new SearchIndexerService(this, config.getModel()));
        register(new ModelAuthenticationService(this));
        this.localizationService = new DescriptorLocalizationService(this, config.getModel().element("localization"));
        register(new DescriptorAccessService(this, config.getModel().element("access")));
        for (Iterator i = modelService.getDatabaseIds().iterator(); i.hasNext();) {
            register(new HibernateService((String) i.next(), modelService));
        }
        register(new DescriptorLayoutService(this, modelService));
    }

    /** Registers a runtime service under its id. */
    protected void register(RTXService service) {
        services.put(service.getId(), service);
    }

    public RTXApplication getApplication() {
        return application;
    }

    public RuntimeConfiguration getConfiguration() {
        return config;
    }

    public Map getApplicationContext() {
        return applicationContext;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public String getWorkDirectory() {
        return config.getRealPath();
    }

    public InputStream getResourceStream(String path) {
        try {
            return config.getResourceLocator().getInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    public ModelService getModelService() {
        return modelService;
    }

    public RTXLocalizationService getLocalizationService() {
        return localizationService;
    }

    public AccessService getAccessService() throws RTXException {
        return (AccessService) getService("_access");
    }

    public RTXAuthenticationService getAuthenticationService() throws RTXException {
        return (RTXAuthenticationService) getService("_authentication");
    }

    public RTXBLOBService getBLOBService() throws RTXException {
        return (RTXBLOBService) getService("_blob");
    }

    public RTXPageService getPageService(String pageId) throws RTXException {
        return (RTXPageService) getService(pageId);
    }

    public RTXParameterService getParameterService(String id) throws RTXException {
        return (RTXParameterService) getService(id + ".params");
    }

    public RTXLinkService getLinkService(String linkId) throws RTXException {
        return (RTXLinkService) getService(linkId);
    }

    public RTXOperationUnitService getOperationUnitService(String id) throws RTXException {
        return (RTXOperationUnitService) getService(id);
    }

    public RTXOperationContextService getOperationContextService(String id) throws RTXException {
        return (RTXOperationContextService) getService(id + ".params");
    }

    public synchronized boolean serviceExists(String id) {
        try {
            return lookup(id) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public RTXService getService(String id) throws RTXException {
        RTXService service = lookup(id);
        if (service == null) throw new RTXException("Unknown runtime service '" + id + "'");
        return service;
    }

    public RTXService getService(String id, Class type) throws RTXException {
        return getService(id);
    }

    /** The service of this id, created from the model element it names; null if the model has none. */
    protected synchronized RTXService lookup(String id) {
        if (id == null) return null;
        RTXService service = (RTXService) services.get(id);
        if (service == null) {
            service = createService(id);
            if (service != null) services.put(id, service);
        }
        return service;
    }

    /** The service of a model element (page, link, operation, or "<id>.params"); null if none. */
    protected RTXService createService(String id) {
        Element element = modelService.find(id.endsWith(".params") ? id.substring(0, id.length() - 7) : id);
        if (element == null) return null;
        String kind = element.getName();
        if (id.endsWith(".params")) {
            return "page".equals(kind) ? new DescriptorParameterService(this, element)
                : "operation".equals(kind) ? new DescriptorOperationContextService(this, element) : null;
        } else if ("page".equals(kind)) {
            return new DescriptorPageService(this, element);
        } else if ("unit".equals(kind)) {
            return "form".equals(element.attributeValue("kind")) ? new DescriptorFormUnitService(this, element)
                : new DescriptorUnitService(this, element);
        } else if ("link".equals(kind)) {
            return new DescriptorLinkService(this, element);
        } else if ("operation".equals(kind)) {
            return new DescriptorOperationService(this, element);
        }
        return null;
    }
}
