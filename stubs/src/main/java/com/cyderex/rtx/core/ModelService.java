// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The model: areas, site views, pages, entities, session parameters and settings. */
public interface ModelService extends RTXService {
  /** A session parameter of the model (e.g. "UserCtxParam"). */
  public static class SessionParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String entity;
    /** Provider id, or null. */
    public String cookieStorageProvider;
  }

  String getAdminAreaProperty(String property);

  String getAncestorSiteView(String containerId) throws RTXException;

  String[] getApplicationURLFragments();

  String getAreaProperty(String areaId, String property);

  String getAttributeFieldName(String attributeId) throws RTXException;

  Collection getAttributeIds(String entityId) throws RTXException;

  SecurityConfig getBLOBSecurityConfig() throws RTXException;

  String getCRC() throws RTXException;

  DataModel getDataModel();

  String getDatabaseId(String entityId) throws RTXException;

  Collection getDatabaseIds();

  /** Null if the area has no default page. */
  String getDefaultPageByArea(String areaId);

  Class getEntityClass(String entityId) throws RTXException;

  /** Blank if absent. */
  String getEntityClassName(String entityId);

  String getErrorPage(String serviceId, ModuleContext moduleContext) throws RTXException;

  String getExpirePage(String serviceId, ModuleContext moduleContext) throws RTXException;

  String getHomePage() throws RTXException;

  /** Null if the site view has no home page. */
  String getHomePageBySiteView(String siteViewId);

  Set getLinkPreservedParameters();

  String getLoginPage(String serviceId, ModuleContext moduleContext) throws RTXException;

  String getModelId();

  /** Module id for a URL name; null if unknown. */
  String getModuleId(String urlName);

  SecurityConfig getNavigationSecurityConfig();

  SecurityConfig getNavigationSecurityConfig(String serviceId, ModuleContext moduleContext)
      throws RTXException;

  String getProjectProperty(String property);

  /** Module id to name. */
  Map getProtectedModules() throws RTXException;

  /** Null if absent. */
  Map getServiceDataProviderInfo(String providerId);

  /** List of Map. */
  List getServiceDataProviderInfosByType(String type);

  SessionParameter getSessionParameter(String id);

  /** List of SessionParameter. */
  List getSessionParameters();

  String getSiteViewProperty(String siteViewId, String property);

  /** Keys "units", "pages"; String values. */
  Map getStatistics() throws RTXException;

  /** Null or empty: use the id. */
  String getURLName(String moduleId);

  /** Set of SessionParameter; may be null. */
  Set getURLSessionParameters();

  int getUserCount() throws RTXException;

  String getWebContainerProperty(String property);

  boolean isArea(String id);

  boolean isBPMBased();

  boolean isSiteView(String id);

  boolean isSubModel();

  boolean useURLFragments();
}
