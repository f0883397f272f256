/*
 * Compares the modules that the application's runtime models declare as protected against the
 * module records stored in a database, and lets an administrator reconcile the two.
 * computeContents collects the declared modules from every model, plus protected web-service
 * operations when a "_ws" service exists. It loads the stored records through getDBProtectedModels
 * and puts the two one-sided differences into the section bean. handleLink sends the
 * "updateModules" link to updateModules, which deletes and inserts records in one Hibernate
 * transaction, then recomputes the lists. Reading and writing both pick the entity and its id
 * attribute the same way, through getModuleEntityId and the "moduleID"/"siteViewID" fallback.
 */
package com.cyderex.struts.admin;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class ProtectionSection extends AdminSection {

	/**
	 * getModuleEntityId tries the entity ids in order, and "Module" is preferred over "SiteView".
	 */
	private static final String NEW_MODULE_ENT_ID = "Module";

	private static final String OLD_MODULE_ENT_ID = "SiteView";

	private static final String MODULE_ID_ATTR = "moduleID";

	private static final String MODULE_DOMAIN_ATTR = "moduleDomainName";

	/**
	 * This id attribute is used only when the entity's attribute ids do not contain "moduleID".
	 */
	private static final String OLD_MODULE_ID_ATTR = "siteViewID";

	private static final String MODULE_NAME_ATTR = "moduleName";

	protected ProtectionSection(AdminAction action, ActionMapping mapping,
			RTXManager rtx) throws RTXException {
		// Registers this section under the id "protection".
		super("protection", action, mapping, rtx);
	}

	public void computeContents(HttpServletRequest request,
			AdminFormBean formBean) throws RTXException {
		Map sectionBean = getSectionBean(request);
		try {
			logDebug("Computing protected modules");
      // Each map key becomes the id and each map value the name, and each entry is tagged with the
      // domain name of the model it came from.
      Set projectedModels = new HashSet();
      RTXApplication application = rtx.getApplication();
      Iterator modelIds = application.getModelIds().iterator();
      while (modelIds.hasNext()) {
        String modelId = (String) modelIds.next();
        RTXManager runtimeManager = application.getRuntimeManager(modelId);
        String moduleDomainName = runtimeManager.getAccessService().getModuleDomainName();
        Iterator pmIt = runtimeManager.getModelService().getProtectedModules().entrySet().iterator();
        while (pmIt.hasNext()) {
          Map.Entry entry = (Map.Entry) pmIt.next();
          projectedModels.add(new ProtectedModule((String) entry.getKey(), (String) entry.getValue(), moduleDomainName));
        }
        // Web-service operations are read reflectively through
        // webServicesModel.protectedOperations and treated the same as protected modules.
        if (runtimeManager.serviceExists("_ws")) {
          RTXService wsService = runtimeManager.getService("_ws");
          Object wsModel = BeanHelper.getBeanProperty(wsService, "webServicesModel", wsService);
          Map protectedOperations = (Map) BeanHelper.getBeanProperty(wsModel, "protectedOperations", wsService);
          Iterator poIt = protectedOperations.entrySet().iterator();
          while (poIt.hasNext()) {
          	Map.Entry entry = (Map.Entry) poIt.next();
          	projectedModels.add(new ProtectedModule((String) entry.getKey(), (String) entry.getValue(), moduleDomainName));
          }
        }
      }

      Set databaseModels = getDBProtectedModels();

      // Missing means declared but not stored, and wrong means stored but not declared. For
      // example, declared {A,B} and stored {B,C} give missing [A] and wrong [C], and the update
      // button is shown.
      List missingModules = new ArrayList(getMissingModules(projectedModels, databaseModels));
			List wrongModules = new ArrayList(getMissingModules(databaseModels, projectedModels));
			boolean showUpdateButton = !missingModules.isEmpty()
					|| !wrongModules.isEmpty();

			// Sorting uses ProtectedModule's natural ordering, so the lists are shown in a stable
			// order.
			Collections.sort(missingModules);
			Collections.sort(wrongModules);
			
			sectionBean.put("missingModules", missingModules);
			sectionBean.put("wrongModules", wrongModules);
			sectionBean.put("showUpdateButton", new Boolean(showUpdateButton));
		} catch (Throwable e) {
			logError("Unable to compute protected modules", e);
			sectionBean.put("exception", e);
		}
	}

	public boolean handleLink(String id, HttpServletRequest request,
			AdminFormBean formBean) throws RTXException {
		if ("updateModules".equals(id)) {
			try {
				logDebug("Updating protected modules");
				updateModules(formBean.getAddedModules(), formBean
						.getDeletedModules());
				// Recomputing after the update makes the page show the stored state after the
				// changes.
				computeContents(request, formBean);
			} catch (Throwable e) {
				handleLinkFailed(request);
				logError("Unable to update protected modules", e);
				Map sectionBean = getSectionBean(request);
				sectionBean.put("exception", e);
			}
			// Returns true for this id whether or not the update failed.
			return true;
		} else {
			return super.handleLink(id, request, formBean);
		}
	}

  /**
   * Returns a Set of current data base modules as ProtectedModule instances
   */
  private Set getDBProtectedModels() throws RTXException {
    String modulesEntityId = getModuleEntityId();
    String database = ms.getDatabaseId(modulesEntityId);
		// Without a database id no Hibernate service can be named, so the method fails before
		// building any query.
		if (StringUtils.isBlank(database)) {
			throw new RTXException(
					"Unable to retrieve protected modules, the database is missing.");
		}
		
    Set moduleDomainNames = new HashSet();
    RTXApplication application = rtx.getApplication();
    Iterator modelIds = application.getModelIds().iterator();
    while (modelIds.hasNext()) {
      String modelId = (String) modelIds.next();
      RTXManager runtimeManager = application.getRuntimeManager(modelId);
      // Only non-blank domain names are kept. If every model's name is blank, the domain column is
      // neither selected nor filtered.
      if (!StringUtils.isBlank(runtimeManager.getAccessService().getModuleDomainName())) {
        moduleDomainNames.add(runtimeManager.getAccessService().getModuleDomainName());
      }
    }
			
		String modulesEntityClassName = ms.getEntityClass(modulesEntityId).getName();
		String modulesIdAttribute = MODULE_ID_ATTR;
		// Falls back to "siteViewID" for entities that use the older attribute name.
		if (!ms.getAttributeIds(modulesEntityId).contains(MODULE_ID_ATTR)) {
			modulesIdAttribute = OLD_MODULE_ID_ATTR;
		}

		String modulesIdField = ms.getAttributeFieldName(modulesIdAttribute);
		String moduleNameField = ms.getAttributeFieldName(MODULE_NAME_ATTR);
    String moduleModuleDomainNameField  = moduleDomainNames.isEmpty() ? null : ms.getAttributeFieldName(MODULE_DOMAIN_ATTR);
	
			
		// With domains the query reads "select _m.idF, _m.nameF, _m.domF from Entity _m where
		// _m.domF in(:moduleDomainName)". Without domains the third column and the where clause
		// are dropped, so each row has two elements.
		String queryString = new StringBuffer("select _m.").append(modulesIdField)
				.append(", _m.").append(moduleNameField).toString();
    if (moduleModuleDomainNameField != null) {
      queryString = new StringBuffer(queryString).append(", _m.").append(moduleModuleDomainNameField).toString();
    }

    queryString = new StringBuffer(queryString).append(" from ")
    				.append(modulesEntityClassName).append(" _m").toString();
		if (moduleModuleDomainNameField != null) {
			queryString = new StringBuffer(queryString)
					.append( " where _m.")
					.append(moduleModuleDomainNameField)
					.append(" in(:moduleDomainName)").toString();
		}
		
    // The Hibernate service is looked up by the database id followed by ".hibernate".
    HibernateService service = (HibernateService) rtx.getService(
				database + ".hibernate",
				HibernateService.class);
		
		SessionFactory sessionFactory = service.getSessionFactory();
		Session session = null;
		Set modules = new HashSet();
		try {
			session = sessionFactory.openSession();
      Query query = session.createQuery(queryString);
			if (moduleModuleDomainNameField != null) {
				query.setParameterList("moduleDomainName", moduleDomainNames);
			}
			List result = query.list();
			Iterator it = result.iterator();
      while (it.hasNext()) {
				Object[] entry = (Object[]) it.next();
				String id =BeanHelper.asString(entry[0]);
				String name = BeanHelper.asString(entry[1]);
        // The row length shows which query form was used, and two-column rows give a null domain.
        String moduleDomainName = entry.length == 3 ? BeanHelper.asString(entry[2]) : null;
        ProtectedModule modulesEntry = new ProtectedModule(id, name, moduleDomainName);
        modules.add(modulesEntry);
      }
			
			return modules;
		} finally {
			// Close failures are ignored, so they neither replace the returned set nor hide an
			// earlier exception.
			try {
				session.close();
			} catch (Throwable e) {
			}
		}
	}

  private void updateModules(String[] addedModulesInfo, String[] deletedModulesInfo) throws RTXException {
    // Does nothing when both arrays are null or empty.
    if (!(ArrayUtils.isEmpty(addedModulesInfo) && ArrayUtils.isEmpty(deletedModulesInfo))) {

      Set moduleDomainNames = new HashSet();
      RTXApplication application = rtx.getApplication();
      Iterator modelIds = application.getModelIds().iterator();
      while (modelIds.hasNext()) {
        String modelId = (String) modelIds.next();
        RTXManager runtimeManager = application.getRuntimeManager(modelId);
        // Unlike getDBProtectedModels, blank or null domain names are added here too, so the
        // domain field is looked up whenever at least one model exists.
        moduleDomainNames.add(runtimeManager.getAccessService().getModuleDomainName());
      }

			String modulesEntityId = getModuleEntityId();
      String database = ms.getDatabaseId(modulesEntityId);
			Class modulesEntityClass = ms.getEntityClass(modulesEntityId);
      String modulesEntityClassName = ms.getEntityClass(modulesEntityId).getName();
			String modulesIdAttribute = MODULE_ID_ATTR;
			if (!ms.getAttributeIds(modulesEntityId).contains(MODULE_ID_ATTR)) {
				modulesIdAttribute = OLD_MODULE_ID_ATTR;
			}			
      
      String modulesIdField = ms.getAttributeFieldName(modulesIdAttribute);
			String modulesDomainNameField = moduleDomainNames.isEmpty() ? null : ms.getAttributeFieldName(MODULE_DOMAIN_ATTR);
			String moduleNameField = ms.getAttributeFieldName(MODULE_NAME_ATTR);
			// Loads whole entity objects by id, as in "from Entity _m where _m.idF in(:values) ",
			// so that they can be filtered and passed to the delete helper.
			String queryString = new StringBuffer("from ")
					.append(modulesEntityClassName).append(" _m where _m.")
					.append(modulesIdField).append(" in(:values) ").toString();

			HibernateService service = null;
			Session session = null;
			try {
			try {
				service = (HibernateService) rtx.getService(
						database + ".hibernate",
						HibernateService.class);
				SessionFactory sessionFactory = service.getSessionFactory();
				session = sessionFactory.openSession();
				// Deletions and insertions share this single transaction, which is committed once
				// after both.
				session.beginTransaction();
				if (!ArrayUtils.isEmpty(deletedModulesInfo)) {
					Set moduleIds = new HashSet();
					Set deleted = new HashSet();
					// Deleted entries look like "id|name|domain": the records are looked up by the
					// text before the first "|", and only those of the entry's domain are deleted.
					// An entry with no "|" is used whole as the id.
					for (int i = 0; i < deletedModulesInfo.length; i++) {
						moduleIds.add(StringUtils.substringBefore(
								deletedModulesInfo[i], "|"));
						String[] tokens = StringUtils.splitPreserveAllTokens(deletedModulesInfo[i], "|");
						deleted.add(new ProtectedModule(tokens[0], null, tokens.length == 3 ? tokens[2] : null));
					}
					Query query = session.createQuery(queryString);
					query.setParameterList("values", moduleIds);
					List deletedModules = query.list();
					// With a domain field, a loaded record stays in the delete list only if its id
					// and domain match a requested entry. For example, "a||d1" deletes record a in
					// d1 but keeps a in d2. Without a domain field the loop never runs, and every
					// record with a listed id is deleted.
					for (Iterator d = deletedModules.iterator(); modulesDomainNameField != null && d.hasNext();) {
						Object module = d.next();
						if (!deleted.contains(new ProtectedModule(BeanHelper.asString(PropertyUtils.getProperty(module, modulesIdField)),
								null, BeanHelper.asString(PropertyUtils.getProperty(module, modulesDomainNameField))))) {
							d.remove();
						}
					}
					if (deletedModules != null && !deletedModules.isEmpty()) {
						// The anonymous helper reports no role as cascading, so deleting a module
						// record does not delete through its relations.
						PersistentEntityHelper helper = new PersistentEntityHelper(
								service) {
							public boolean isCascadeDeleteRole(String roleId) {
								return false;
							}
						};

						Map ctx = ContextFactory.createNewLocalContext();
						helper.deleteObjects(modulesEntityId, deletedModules,
								session, ctx);
					}
				}
				if (!ArrayUtils.isEmpty(addedModulesInfo)) {
					for (int i = 0; i < addedModulesInfo.length; i++) {
						// Requires the entity class to have an accessible no-argument constructor.
						Object entry = modulesEntityClass.newInstance();
						String[] tokens = StringUtils.splitPreserveAllTokens(
								addedModulesInfo[i], "|");
						if (!ArrayUtils.isEmpty(tokens)) {
							// The name falls back to the id when it is missing or empty, so "a"
							// and "a||d" both give name "a", the latter with domain "d". An empty
							// string splits into no tokens and is skipped.
							String moduleName = tokens.length > 1 ? tokens[1] : "";
							moduleName = StringUtils.defaultIfEmpty(moduleName, tokens[0]);
              PropertyUtils.setProperty(entry, modulesIdField, tokens[0]);
							PropertyUtils.setProperty(entry, moduleNameField, moduleName);
							// The domain is written only when there are exactly three tokens, so
							// "a|b" saves no domain.
							if (null != modulesDomainNameField && tokens.length == 3) {
								PropertyUtils.setProperty(entry, modulesDomainNameField, tokens[2]);
							}
							session.save(entry);
						}
					}
				}
				session.getTransaction().commit();
			} finally {
				if (session != null) {
					try {
						session.close();
					} catch (Throwable e) {
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including reflection and instantiation errors, is wrapped in an
			// RTXException, which handleLink catches and reports.
			throw new RTXException("Unable to update modules", e);
		}
    }
	}
	/**
	 * Returns null when neither entity id has a class name.
	 */
	private String getModuleEntityId() throws RTXException {
		if (!StringUtils.isBlank(ms.getEntityClassName(NEW_MODULE_ENT_ID))) {
			return NEW_MODULE_ENT_ID;
		} else if (!StringUtils.isBlank(ms.getEntityClassName(OLD_MODULE_ENT_ID))) {
			return OLD_MODULE_ENT_ID;
		} else {
			return null;
		}
	}	

  private Set getMissingModules(Set left, Set right) {
		// Copies left so that neither argument set is modified.
		Set missingModules = new HashSet(left);
		missingModules.removeAll(right);
		return missingModules;
	}
}
