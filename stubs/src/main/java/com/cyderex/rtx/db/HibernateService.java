// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;

import org.hibernate.SessionFactory;

/** The Hibernate access to one database, registered as service "<dbId>.hibernate". */
public class HibernateService implements RTXService {
  private final String id;
  private final RTXManager manager;
  private final SessionFactory sessionFactory;

  public HibernateService(String id, RTXManager manager, SessionFactory sessionFactory) {
    this.id = id;
    this.manager = manager;
    this.sessionFactory = sessionFactory;
  }

  /** The service of the database dbId of the model. */
  public static HibernateService get(String dbId, ModelService modelService) throws RTXException {
    return (HibernateService) modelService.getManager().getService(dbId + ".hibernate",
        HibernateService.class);
  }

  public String getId() {
    return id;
  }

  public RTXManager getManager() {
    return manager;
  }

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }
}
