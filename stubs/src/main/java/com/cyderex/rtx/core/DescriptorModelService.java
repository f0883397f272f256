// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.security.HmacSigner;
import com.cyderex.rtx.security.RTXSigner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The model service: every answer is read from the model descriptor (WEB-INF/descr/_model.descr).
 */
public class DescriptorModelService implements ModelService {

    private final RTXManager rtx;
    private final Element model;

    public DescriptorModelService(RTXManager rtx, Element model) {
        this.rtx = rtx;
        this.model = model;
    }

    public String getId() {
        return "_model";
    }

    public RTXManager getManager() {
        return rtx;
    }

    public Element getModel() {
        return model;
    }

    /** The element of the given name whose "id" attribute is the given id, anywhere in the model. */
    public Element find(String elementName, String id) {
        if (id == null) return null;
        return (Element) model.selectSingleNode("//" + elementName + "[@id='" + id.replace("'", "") + "']");
    }

    /** Any model element with this id. */
    public Element find(String id) {
        return find("*", id);
    }

    private String attribute(String elementName, String name) {
        Element element = model.element(elementName);
        return element == null ? null : element.attributeValue(name);
    }

    public String getModelId() {
        return model.attributeValue("id");
    }

    public boolean isSubModel() {
        return "true".equals(model.attributeValue("subModel"));
    }

    public boolean isBPMBased() {
        return "true".equals(model.attributeValue("bpm"));
    }

    public String getCRC() {
        String crc = model.attributeValue("crc");
        return crc == null ? "" : crc;
    }

    public String getWebContainerProperty(String name) {
        return attribute("webContainer", name);
    }

    public String getProjectProperty(String name) {
        return attribute("project", name);
    }

    public String getAdminAreaProperty(String name) {
        return attribute("adminArea", name);
    }

    public Map getStatistics() {
        Map statistics = new HashMap();
        statistics.put("units", String.valueOf(model.selectNodes("//unit").size()));
        statistics.put("pages", String.valueOf(model.selectNodes("//page").size()));
        return statistics;
    }

    public int getUserCount() {
        return model.selectNodes("//user").size();
    }

    public List getSessionParameters() {
        List parameters = new ArrayList();
        for (Iterator i = model.elementIterator("sessionParameter"); i.hasNext();) {
            parameters.add(toSessionParameter((Element) i.next()));
        }
        return parameters;
    }

    public SessionParameter getSessionParameter(String id) {
        Element element = find("sessionParameter", id);
        return element == null ? null : toSessionParameter(element);
    }

    public Set getURLSessionParameters() {
        Set parameters = new LinkedHashSet();
        for (Iterator i = model.elementIterator("sessionParameter"); i.hasNext();) {
            Element element = (Element) i.next();
            if ("true".equals(element.attributeValue("url"))) parameters.add(toSessionParameter(element));
        }
        return parameters;
    }

    private SessionParameter toSessionParameter(Element element) {
        SessionParameter parameter = new SessionParameter();
        parameter.id = element.attributeValue("id");
        parameter.name = element.attributeValue("name");
        parameter.entity = element.attributeValue("entity");
        parameter.cookieStorageProvider = element.attributeValue("cookieStorageProvider");
        return parameter;
    }

    public Set getLinkPreservedParameters() {
        Set names = new LinkedHashSet();
        for (Iterator i = model.elementIterator("linkPreservedParameter"); i.hasNext();) {
            names.add(((Element) i.next()).attributeValue("name"));
        }
        return names;
    }

    public Map getServiceDataProviderInfo(String id) {
        Element element = find("serviceDataProvider", id);
        return element == null ? null : attributes(element);
    }

    public List getServiceDataProviderInfosByType(String type) {
        List infos = new ArrayList();
        for (Iterator i = model.elementIterator("serviceDataProvider"); i.hasNext();) {
            Element element = (Element) i.next();
            if (type.equals(element.attributeValue("type"))) infos.add(attributes(element));
        }
        return infos;
    }

    private static Map attributes(Element element) {
        Map map = new LinkedHashMap();
        for (Iterator i = element.attributeIterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            map.put(attribute.getName(), attribute.getValue());
        }
        return map;
    }

    public boolean isSiteView(String id) {
        return find("siteView", id) != null;
    }

    public boolean isArea(String id) {
        return find("area", id) != null;
    }

    public String getHomePage() {
        return model.attributeValue("homePage");
    }

    public String getHomePageBySiteView(String siteViewId) {
        Element siteView = find("siteView", siteViewId);
        return siteView == null ? null : siteView.attributeValue("homePage");
    }

    public String getDefaultPageByArea(String areaId) {
        Element area = find("area", areaId);
        return area == null ? null : area.attributeValue("defaultPage");
    }

    public String getSiteViewProperty(String siteViewId, String name) {
        Element siteView = find("siteView", siteViewId);
        return siteView == null ? null : siteView.attributeValue(name);
    }

    public String getAreaProperty(String areaId, String name) {
        Element area = find("area", areaId);
        return area == null ? null : area.attributeValue(name);
    }

    /** The site view holding a module: its own "siteView" attribute, or the site view around it. */
    public String getAncestorSiteView(String moduleId) {
        Element element = find(moduleId);
        while (element != null && !"siteView".equals(element.getName())) {
            if (element.attributeValue("siteView") != null) return element.attributeValue("siteView");
            element = element.getParent();
        }
        return element == null ? null : element.attributeValue("id");
    }

    /** A page or operation id from its URL name (or its id); null if unknown. */
    public String getModuleId(String urlName) {
        Element element = (Element) model.selectSingleNode("//*[@urlName='" + String.valueOf(urlName).replace("'", "") + "']");
        if (element == null) element = find(urlName);
        return element == null ? null : element.attributeValue("id");
    }

    public String getURLName(String moduleId) {
        Element element = find(moduleId);
        return element == null ? null : element.attributeValue("urlName");
    }

    String siteViewPage(String moduleId, String kind) {
        String siteView = getAncestorSiteView(moduleId);
        String page = siteView == null ? null : getSiteViewProperty(siteView, kind);
        return page == null ? model.attributeValue(kind) : page;
    }

    public String getLoginPage(String moduleId, ModuleContext moduleContext) {
        return siteViewPage(moduleId, "loginPage");
    }

    public String getErrorPage(String moduleId, ModuleContext moduleContext) {
        return siteViewPage(moduleId, "errorPage");
    }

    public String getExpirePage(String moduleId, ModuleContext moduleContext) {
        return siteViewPage(moduleId, "expirePage");
    }

    public boolean useURLFragments() {
        return "true".equals(model.attributeValue("urlFragments"));
    }

    public String[] getApplicationURLFragments() {
        List fragments = new ArrayList();
        for (Iterator i = model.elementIterator("urlFragment"); i.hasNext();) {
            fragments.add(((Element) i.next()).attributeValue("name"));
        }
        return (String[]) fragments.toArray(new String[fragments.size()]);
    }

    public SecurityConfig getNavigationSecurityConfig() {
        return securityConfig(model.element("navigationSecurity"));
    }

    /** A module is signed unless it declares signed="false". */
    public SecurityConfig getNavigationSecurityConfig(String moduleId, ModuleContext moduleContext) {
        Element module = find(moduleId);
        if (module != null && "false".equals(module.attributeValue("signed"))) return securityConfig(null);
        return getNavigationSecurityConfig();
    }

    public SecurityConfig getBLOBSecurityConfig() {
        return securityConfig(model.element("blobSecurity"));
    }

    /** Signing as an element says: enabled="true", its "key", digestWithSession="true"; none when absent. */
    private static SecurityConfig securityConfig(final Element element) {
        final boolean enabled = element != null && "true".equals(element.attributeValue("enabled"));
        final RTXSigner signer = enabled
            ? new HmacSigner(element.attributeValue("key").getBytes(), element.attributeValue("seed")) : null;
        return new SecurityConfig() {
            public boolean isEnabled() {
                return enabled;
            }

            public boolean isDigestWithSession() {
                return enabled && "true".equals(element.attributeValue("digestWithSession"));
            }

            public RTXSigner getDigestSigner() {
                return signer;
            }
        };
    }

    public Map getProtectedModules() {
        Map modules = new LinkedHashMap();
        for (Iterator i = model.selectNodes("//*[@protected='true']").iterator(); i.hasNext();) {
            Element element = (Element) i.next();
            modules.put(element.attributeValue("id"), element.attributeValue("name"));
        }
        return modules;
    }

    public Collection getDatabaseIds() {
        List ids = new ArrayList();
        for (Iterator i = model.elementIterator("database"); i.hasNext();) {
            ids.add(((Element) i.next()).attributeValue("id"));
        }
        return ids;
    }

    public DataModel getDataModel() {
        return new DataModel() {
            public String getDatabaseProperty(String databaseId, String name) {
                Element database = find("database", databaseId);
                return database == null ? null : database.attributeValue(name);
            }
        };
    }

    public String getDatabaseId(String entityId) {
        Element entity = find("entity", entityId);
        return entity == null ? null : entity.attributeValue("database");
    }

    public String getEntityClassName(String entityId) {
        Element entity = find("entity", entityId);
        return entity == null ? "" : entity.attributeValue("class");
    }

    public Class getEntityClass(String entityId) throws RTXException {
        try {
            return Class.forName(getEntityClassName(entityId), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RTXException("Unknown class of entity '" + entityId + "'", e);
        }
    }

    public Collection getAttributeIds(String entityId) {
        List ids = new ArrayList();
        Element entity = find("entity", entityId);
        if (entity != null) {
            for (Iterator i = entity.elementIterator("attribute"); i.hasNext();) {
                ids.add(((Element) i.next()).attributeValue("id"));
            }
        }
        return ids;
    }

    public String getAttributeFieldName(String attributeId) {
        Element attribute = find("attribute", attributeId);
        return attribute == null ? null : attribute.attributeValue("field");
    }
}
