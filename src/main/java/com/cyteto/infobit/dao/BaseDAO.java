/*
 * Base for the DAO classes: it holds a security provider and a session provider, and runs single
 * Hibernate operations (find, named query, load, save, update, delete) inside one
 * borrow-and-return cycle. Each helper takes a session from the session provider and performs one
 * operation. On success it gives the session back with returnSession. On an exception it logs,
 * calls rollback (doLoad skips this step), hands the session to returnCloseSession and rethrows
 * the original exception. The security provider is only stored here for subclasses to query.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.hibernate.SessionProvider;
import com.cyteto.infobit.security.SecurityProvider;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseDAO
{

    private static Log _log = LogFactory.getLog (BaseDAO.class);
    /**
     * Both providers are set by the constructor and can be replaced through the setters; nothing
     * checks for null, so a null session provider fails with a NullPointerException at the first
     * helper call.
     */
    private SecurityProvider _securityProvider = null;
    private SessionProvider _sessionProvider = null;

    public BaseDAO (SecurityProvider sec, SessionProvider sess)
    {
        setSessionProvider (sess);
        setSecurityProvider (sec);
    }

    public SecurityProvider getSecurityProvider ()
    {
        return _securityProvider;
    }

    public SessionProvider getSessionProvider ()
    {
        return _sessionProvider;
    }

    public void setSecurityProvider (SecurityProvider securityProvider)
    {
        _securityProvider = securityProvider;
    }

    public void setSessionProvider (SessionProvider sessionProvider)
    {
        _sessionProvider = sessionProvider;
    }

    public List performQuery (String query) throws Exception
    {
        // The session is taken outside the try block, so if getSession itself throws, no rollback
        // or session return happens and the exception propagates unchanged.
        Session sess = getSessionProvider ().getSession ();
        List retval;

        try
        {
            retval = sess.find (query);
        } catch (Exception ex)
        {
            _log.error ("exception while performing query " +
                    " , " + " session killed", ex);
            // A session whose operation failed is not reused: the transaction is rolled back and
            // the session goes to returnCloseSession instead of returnSession.
            getSessionProvider ().rollback ();
            getSessionProvider ().returnCloseSession (sess);
            throw ex;
        }

        // This is reached only on success; the result list is already fully built before the
        // session is handed back.
        getSessionProvider ().returnSession (sess);

        return retval;
    }

    /**
     * Looks up a named query from the mapping and binds each map entry as a named parameter, using
     * the key as the name; for example, {"name" -> "admins"} sets :name to "admins". The map must
     * not be null, and an empty map binds nothing.
     */
    public List performQuery (String name, Map parameters) throws Exception
    {
        Session sess = null;
        List retval = null;
        Query query = null;
        Iterator iter = null;
        String param = null;

        sess = getSessionProvider ().getSession ();
        try
        {
            query = sess.getNamedQuery (name);
            for (iter = parameters.keySet ().iterator (); iter.hasNext ();)
            {
                // A key that is not a String throws ClassCastException inside the try block, so it
                // takes the rollback-and-close path like a query error.
                param = (String) iter.next ();
                query.setParameter (param, parameters.get (param));
            }

            retval = query.list ();
        } catch (Exception ex)
        {
            _log.error ("exception while performing query " +
                    " , " + " session killed", ex);
            getSessionProvider ().rollback ();
            getSessionProvider ().returnCloseSession (sess);
            throw ex;
        }

        getSessionProvider ().returnSession (sess);

        return retval;
    }

    /**
     * Loads an entity of the given class by identifier; on failure the session is returned for
     * closing without a rollback call.
     */
    public Object doLoad (Class clazz, java.io.Serializable id) throws Exception
    {
        Session sess = getSessionProvider ().getSession ();
        Object retval = null;
        try
        {
            retval = sess.load (clazz, id);
        } catch (Exception ex)
        {
            _log.error ("exception while updating object , " +
                    "transaction was rolled back. session killed", ex);
            getSessionProvider ().returnCloseSession (sess);
            throw ex;
        }
        getSessionProvider ().returnSession (sess);
        return retval;
    }

    /**
     * Returns the identifier that Session.save produces for the newly saved object.
     */
    Serializable doCreate (Object obj) throws Exception
    {
        Session sess = null;
        Serializable id = null;

        sess = getSessionProvider ().getSession ();
        try
        {
            id = sess.save (obj);
        } catch (Exception ex)
        {
            _log.error ("exception while creating object , " +
                    "transaction was rolled back. session killed", ex);
            getSessionProvider ().rollback ();
            getSessionProvider ().returnCloseSession (sess);
            throw ex;
        }
        getSessionProvider ().returnSession (sess);
        return id;
    }

    /**
     * Passes the object to Session.update, which attaches it to this session so its state is
     * written.
     */
    void doUpdate (Object obj) throws Exception
    {
        Session sess = null;

        sess = getSessionProvider ().getSession ();
        try
        {
            sess.update (obj);
        } catch (Exception ex)
        {
            _log.error ("exception while updating object ," +
                    " transaction was rolled back. session killed", ex);
            getSessionProvider ().rollback ();
            getSessionProvider ().returnCloseSession (sess);
            throw ex;
        }
        getSessionProvider ().returnSession (sess);
    }

    void doRemove (Object obj) throws Exception
    {
        Session sess = getSessionProvider ().getSession ();
        try
        {
            // Session.contains checks whether this exact instance is attached; the reload path
            // casts to BaseEntityImpl to get the id, so a detached object of another type throws
            // ClassCastException and goes through the rollback path.
            if (!sess.contains (obj))
            {
                // not attached to this session: load the persistent instance by id first
                obj = sess.load (obj.getClass (), ((BaseEntityImpl) obj).getId ());
                sess.delete (obj);
            }
            else
            {
                sess.delete (obj);
            }
        } catch (Exception ex)
        {
            _log.error ("exception while updating object , " +
                    "transaction was rolled back. session killed", ex);
            getSessionProvider ().rollback ();
            getSessionProvider ().returnCloseSession (sess);
            throw ex;
        }
        getSessionProvider ().returnSession (sess);
    }
}
