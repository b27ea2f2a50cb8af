/*
 * Base for Hibernate-backed DAOs that holds a SecurityProvider for subclasses and a
 * SessionProvider that supplies the current session. Each operation obtains that session, runs one
 * Hibernate call and, on failure, calls killSession to roll back and reset the provider before
 * throwing InfobitException. Queries come either from HQL text via createQuery or from mapped
 * named queries via performQuery with a map. Session lifetime and commits belong to the provider;
 * nothing here commits or closes a session.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.security.SecurityProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.hibernate.SessionProvider;

public class BaseDAO {

  private static Log _log = LogFactory.getLog (BaseDAO.class);

  private SecurityProvider _securityProvider;

  private SessionProvider _sessionProvider;

  public BaseDAO (SecurityProvider sec, SessionProvider sess) {
    setSessionProvider (sess);
    setSecurityProvider (sec);
  }

  public SecurityProvider getSecurityProvider () {
    return _securityProvider;
  }

  public SessionProvider getSessionProvider () {
    return _sessionProvider;
  }

  public void setSecurityProvider (SecurityProvider securityProvider) {
    _securityProvider = securityProvider;
  }

  public void setSessionProvider (SessionProvider sessionProvider) {
    _sessionProvider = sessionProvider;
  }

  /**
   * Here the string is HQL text; the overload with a map treats its string as the name of a mapped
   * query.
   */
  public List performQuery (String query)
      throws InfobitException {
    List retval;

    try {
      // Only failures of list are caught here; createQuery has already killed the session for
      // failures of its own.
      retval = createQuery (query, Collections.EMPTY_MAP).list ();
    } catch (HibernateException ex) {
      _log.error ("exception while performing query  ," + "  session " + "killed",
                  ex);
      killSession ();
      throw new InfobitException (ex);
    }

    return retval;
  }

  public List performQuery (String name, Map parameters)
      throws InfobitException {
    Session sess = null;
    List retval = null;
    Query query = null;
    String param = null;

    sess = obtainSession ();

    // Catches any Exception, so a bad parameter such as a non-String key also rolls back and
    // resets the session.
    try {
      query = sess.getNamedQuery (name);

      // Keys are cast to String here, whereas createQuery uses toString on each key.
      Iterator iter = parameters.keySet ().iterator ();

      while (iter.hasNext ()) {
        param = (String) iter.next ();

        query.setParameter (param, parameters.get (param));
      }

      retval = query.list ();
    } catch (Exception ex) {
      _log.error ("exception while performing query  ," + "  session " + "killed",
                  ex);
      killSession ();
      throw new InfobitException (ex);
    }

    return retval;
  }

  /**
   * Loads by class and identifier in the current session; a Hibernate failure rolls back and
   * resets the session.
   */
  public Object doLoad (Class clazz, Serializable id)
      throws InfobitException {
    Session sess = obtainSession ();
    Object retval = null;

    try {
      retval = sess.load (clazz, id);
    } catch (HibernateException ex) {
      _log.error ("exception while " + "loading object , transaction" +
                  " was rolled back. session killed", ex);
      killSession ();
      throw new InfobitException (ex);
    }

    return retval;
  }

  /**
   * creates a query
   *
   * @param what query to create
   */
  Query createQuery (String what)
      throws InfobitException {
    return createQuery (what, Collections.EMPTY_MAP);
  }

  /**
   * creates parameterized query
   *
   * @param what       query to create
   * @param parameters parameters to substitute query params with
   */
  Query createQuery (String what, Map parameters)
      throws InfobitException {
    Session sess = obtainSession ();

    try {
      Query query = sess.createQuery (what);
      Iterator iterator = parameters.keySet ().iterator ();

      while (iterator.hasNext ()) {
        Object key = iterator.next ();

        // Each map key names an HQL parameter; keys not named in the query make setParameter fail,
        // which ends in the catch below.
        query.setParameter (key.toString (), parameters.get (key));
      }

      return query;
    } catch (HibernateException ex) {
      _log.error ("exception while performing query  ," + "  session " + "killed",
                  ex);
      killSession ();
      throw new InfobitException (ex);
    }
  }

  /**
   * obtains hibernate session from the session provider
   */
  Session obtainSession ()
      throws InfobitException {
    Session retval = null;

    try {
      // Each operation asks the provider again, so after killSession the next call gets whatever
      // session the provider supplies after reset.
      retval = getSessionProvider ().getSession ();
    } catch (HibernateException ex) {
      _log.error ("error while retrieving session", ex);
      killSession ();
      throw new InfobitException ("error while acquiring session", ex);
    }

    return retval;
  }

  /**
   * kills current session
   */
  void killSession () {

    // A failed rollback is only logged; reset in finally runs either way, so the provider always
    // drops its current session state.
    try {
      getSessionProvider ().rollback ();
    } catch (HibernateException ex) {
      _log.error ("error while session rollback", ex);
    } finally {
      getSessionProvider ().reset ();
    }
  }

  Serializable doCreate (Object obj)
      throws InfobitException {
    Session sess = obtainSession ();

    try {
      // Returns the identifier Hibernate assigns when saving the object.
      Serializable id = sess.save (obj);

      return id;
    } catch (Exception ex) {
      _log.error ("exception while " + "creating object , transaction" +
                  " was rolled back. session killed", ex);
      killSession ();
      throw new InfobitException (ex);
    }
  }

  void doUpdate (Object obj)
      throws InfobitException {
    Session sess = obtainSession ();

    try {
      sess.update (obj);
    } catch (Exception ex) {
      _log.error ("exception while " + "updating object , transaction" +
                  " was rolled back. session killed", ex);
      killSession ();
      throw new InfobitException (ex);
    }
  }

  void doRemove (Object obj)
      throws InfobitException {
    Session sess = obtainSession ();

    try {
      // A detached instance is first reloaded by its id, so the delete acts on the copy attached
      // to this session; this path needs a BaseEntityImpl.
      if (sess.contains (obj)) {
        sess.delete (obj);
      } else {
        Object o = sess.load (obj.getClass (), ( (BaseEntityImpl) obj).getId ());

        sess.delete (o);
      }
    } catch (Exception ex) {
      _log.error ("exception while " + "updating object , transaction" +
                  " was rolled back. session killed", ex);
      killSession ();
      throw new InfobitException (ex);
    }
  }
}
