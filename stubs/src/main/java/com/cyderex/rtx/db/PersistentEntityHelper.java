// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/** Deletes persistent entities; the caller manages the transaction. */
public class PersistentEntityHelper {
  private final HibernateService service;

  public PersistentEntityHelper(HibernateService service) {
    this.service = service;
  }

  /** Deletes the objects of the entity in the given session. */
  public void deleteObjects(String entityId, List objects, Session session, Map context)
      throws RTXException {
    try {
      for (Iterator i = objects.iterator(); i.hasNext();) {
        session.delete(i.next());
      }
      session.flush();
    } catch (HibernateException e) {
      throw new RTXException("Unable to delete " + entityId + " objects", e).setService(service);
    }
  }

  /**
   * Whether deleting an object also deletes the objects of the given relationship role. The
   * mapping's own cascade settings apply here, so the default is true.
   */
  public boolean isCascadeDeleteRole(String roleId) {
    return true;
  }
}
