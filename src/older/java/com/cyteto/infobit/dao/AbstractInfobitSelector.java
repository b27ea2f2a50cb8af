/*
 * Base for infobit selectors: a subclass supplies the tail of an HQL statement through getQuery,
 * and each list, page or count method prefixes it with one of four fixed heads. The statement is
 * built via BaseDAO.createQuery with the shared parameter map bound, and range methods turn their
 * arguments into first-result and max-results limits. Every result list is filtered for read
 * permission before it is returned. A Hibernate failure rolls back and resets the session before
 * an InfobitException is thrown.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSelector;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.security.SecurityProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.hibernate.SessionProvider;

public abstract class AbstractInfobitSelector
    extends BaseDAO
    implements InfobitSelector {

  /**
   * Each head ends with a space so the fragment from getQuery, such as a where clause on the
   * "infobit" alias, can be appended directly; with no select clause, whole InfobitImpl entities
   * come back.
   */
  private static final String QUERY_INFOBITS = "from infobit in class " +
      InfobitImpl.class.getName () + " ";

  private static final String QUERY_INFOBIT_NAMES = "select infobit.name from infobit in class " +
      InfobitImpl.class.getName () + " ";

  private static final String QUERY_INFOBIT_IDS = "select infobit.id from infobit in class " +
      InfobitImpl.class.getName () + " ";

  private static final String COUNT_INFOBITS = "select count(infobit) from infobit in class " +
      InfobitImpl.class.getName () + " ";

  /**
   * Named parameters bound into every query built here; setParameters replaces the map instead of
   * merging into it.
   */
  private Map _parameters;

  private static Log _log = LogFactory.getLog (AbstractInfobitSelector.class);

  public AbstractInfobitSelector (SecurityProvider securityProvider,
                                  SessionProvider sessionProvider) {
    super (securityProvider, sessionProvider);
    _parameters = new HashMap ();
  }

  public Map getParameters () {
    return _parameters;
  }

  public int getAmount ()
      throws InfobitException {
    String resQuery = COUNT_INFOBITS + getQuery ();

    List list = query (resQuery);
    if (!(list.isEmpty ())) {
      // The cast assumes the count comes back as an Integer; a non-Integer value would throw
      // ClassCastException.
      return ((Integer) list.get (0)).intValue ();
    } else {
      // An empty result yields -1, which callers can tell apart from a real count of zero.
      return -1;
    }
  }

  public abstract String getQuery ();

  public void setParameters (Map parameters) {
    _parameters = parameters;
  }

  public List listNames ()
      throws InfobitException {
    String resQuery = QUERY_INFOBIT_NAMES + getQuery ();

    return query (resQuery);
  }

  public List listNames (int from, int to)
      throws InfobitException {
    String resQuery = QUERY_INFOBIT_NAMES + getQuery ();

    // The upper bound is exclusive: from 10, to 20 skips 10 rows and returns at most 10.
    return query (resQuery, from, (to - from));
  }

  public List pageNames (int page, int size)
      throws InfobitException {
    String resQuery = QUERY_INFOBIT_NAMES + getQuery ();

    // Pages are zero-based: page 2 with size 25 starts at row 50 and returns up to 25 rows.
    return query (resQuery, (page * size), size);
  }

  public List listInfobits ()
      throws InfobitException {
    String resQuery = QUERY_INFOBITS + getQuery ();

    return query (resQuery);
  }

  public List listInfobits (int from, int to)
      throws InfobitException {
    String resQuery = QUERY_INFOBITS + getQuery ();

    return query (resQuery, from, (to - from));
  }

  public List pageInfobits (int page, int size)
      throws InfobitException {
    String resQuery = QUERY_INFOBITS + getQuery ();

    return query (resQuery, (page * size), size);
  }

  public List listId ()
      throws InfobitException {
    String resQuery = QUERY_INFOBIT_IDS + getQuery ();

    return query (resQuery);
  }

  public List listId (int from, int to)
      throws InfobitException {
    String resQuery = QUERY_INFOBIT_IDS + getQuery ();

    return query (resQuery, from, (to - from));
  }

  public List pageId (int page, int size)
      throws InfobitException {
    String resQuery = QUERY_INFOBIT_IDS + getQuery ();

    return query (resQuery, (page * size), size);
  }

  /**
   * Unbounded form: returns every row the built statement matches.
   */
  private List query (String what)
      throws InfobitException {

    try {
      return wrapInfobitList (createQuery (what,
                                getParameters ())
          .list ());
    } catch (HibernateException ex) {
      _log.error ("exception while performing query", ex);
      killSession ();
      throw new InfobitException ("exception while performing query", ex);
    }
  }

  private List query (String what, int from, int amount)
      throws InfobitException {
    // Built outside the try because createQuery already kills the session and throws
    // InfobitException on its own failure.
    Query query = createQuery (what, getParameters ());

    try {
      query.setFirstResult (from);
      query.setMaxResults (amount);

      return wrapInfobitList (query.list ());
    } catch (HibernateException ex) {
      _log.error ("exception while performing query", ex);
      killSession ();
      throw new InfobitException ("exception while performing query", ex);
    }
  }

  /**
   * Infobits the caller may not read are set to null when the list is loaded, so that iterators,
   * toArray and subList see them as get does; the proxy checks read permission again at each
   * call whose return value is itself an Infobit.
   */
  private List wrapInfobitList (final List list) {
    // Only Infobit elements are checked, so name and id lists pass through unchanged; unreadable
    // infobits stay as null slots, keeping positions and size stable for the paging arithmetic.
    for (java.util.ListIterator it = list.listIterator (); it.hasNext ();) {
      Object element = it.next ();

      if (element instanceof Infobit
          && !getSecurityProvider ().canDo ( ((Infobit) element).getAcl (), Acl.READ)) {
        // Replacing through the iterator needs a list that supports set, which the list from
        // Hibernate's query is assumed to be.
        it.set (null);
      }
    }

    // The proxy exposes only the List interface, so callers cannot cast the result back to the
    // concrete list class.
    return (List) Proxy.newProxyInstance (this.getClass ().getClassLoader (), new Class[] {
        List.class }, new InvocationHandler () {

      Object target = list;

      public Object invoke (Object proxy, Method method, Object[] args)
          throws Throwable {
        Object retval = method.invoke (target, args);

        if (_log.isDebugEnabled ()) {
          _log.debug ("method is: " + method);
          _log.debug ("return value is: " + retval);
        }

        // Only calls returning a single Infobit, such as get, set or remove, are rechecked;
        // iterators and views rely on the nulling done above.
        if (retval instanceof Infobit) {
          if (_log.isDebugEnabled ()) {
            _log.debug ("check readability....");
          }

          if (!(getSecurityProvider ().canDo ( ((Infobit) retval).getAcl (),
                                               Acl.READ))) {
            if (_log.isDebugEnabled ()) {
              _log.debug ("....disallowed");
            }

            retval = null;
          }
        }

        return retval;
      }
    });
  }
}
