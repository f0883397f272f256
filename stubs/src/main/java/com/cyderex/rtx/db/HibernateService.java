// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorModelService;
import com.cyderex.rtx.core.ModelService;

import java.util.Iterator;

import org.dom4j.Element;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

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

  /**
   * Hibernate over the model's "database" element dbId (its url, driver and dialect), mapping the
   * classes of the entities stored there by their "Class.hbm.xml" files. The database is taken as
   * new: the schema is created from the mappings, then Hibernate runs the application's import.sql.
   */
  public HibernateService(String dbId, DescriptorModelService ms) {
    this(dbId + ".hibernate", ms.getManager(), sessionFactory(ms.find("database", dbId), ms));
  }

  private static SessionFactory sessionFactory(Element database, DescriptorModelService ms) {
    Configuration configuration = new Configuration()
        .setProperty(Environment.URL, database.attributeValue("url"))
        .setProperty(Environment.DRIVER, database.attributeValue("driver"))
        .setProperty(Environment.DIALECT, database.attributeValue("dialect"))
        .setProperty(Environment.HBM2DDL_AUTO, "create");
    ClassLoader classLoader = ms.getManager().getConfiguration().getClassLoader();
    for (Iterator i = ms.getModel().selectNodes("//entity[@database='" + database.attributeValue("id") + "']")
        .iterator(); i.hasNext();) {
      String className = ((Element) i.next()).attributeValue("class");
      configuration.addResource(className.replace('.', '/') + ".hbm.xml", classLoader);
    }
    return configuration.buildSessionFactory();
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
