// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.AccessService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.InputStream;
import java.util.Map;

/** The runtime of one model: its services and configuration. */
public interface RTXManager {
  AccessService getAccessService() throws RTXException;

  RTXApplication getApplication();

  Map getApplicationContext();

  RTXAuthenticationService getAuthenticationService() throws RTXException;

  RTXBLOBService getBLOBService() throws RTXException;

  RuntimeConfiguration getConfiguration();

  RTXLinkService getLinkService(String linkId) throws RTXException;

  RTXLocalizationService getLocalizationService() throws RTXException;

  ModelService getModelService() throws RTXException;

  RTXOperationContextService getOperationContextService(String id) throws RTXException;

  RTXOperationUnitService getOperationUnitService(String id) throws RTXException;

  RTXPageService getPageService(String pageId) throws RTXException;

  RTXParameterService getParameterService(String id) throws RTXException;

  /** A resource of the webapp (for example under WEB-INF), or null. */
  InputStream getResourceStream(String path);

  RTXService getService(String id) throws RTXException;

  RTXService getService(String id, Class serviceClass) throws RTXException;

  long getStartTimeMillis();

  String getWorkDirectory();

  boolean serviceExists(String id);
}
