/*
 * Stores and retrieves access control lists through the session-based helpers inherited from
 * BaseDAO. It finds one ACL by name, lists all ACLs, and creates, updates the description of, or
 * removes an ACL. Each changing operation first calls checkSuperuser, so nothing is written for a
 * caller the security provider does not report as a superuser. When a BaseDAO helper fails, it has
 * already rolled back and closed its session; this class logs the exception and rethrows it
 * wrapped in an InfobitException. Removal is refused while any infobits still use the ACL.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.AclManager;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.hibernate.SessionProvider;
import com.cyteto.infobit.security.SecurityProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AclDAO extends BaseDAO implements AclManager
{

    private static Log _log = LogFactory.getLog (AclDAO.class);
    /**
     * Name of the parameter bound into the aclByName named query, so it must match the parameter
     * name used in that query.
     */
    private static final String NAME_PARAM = "name";

    public AclDAO (SecurityProvider sec, SessionProvider sess)
    {
        super (sec, sess);
    }

    /**
     * Returns the first row of aclByName with the name bound, or null when no row matches; if
     * several rows match, only the first in list order is returned.
     */
    public Acl getAcl (String name) throws InfobitException
    {
        Acl acl = null;
        Map map;
        List alist;

        map = new HashMap ();
        map.put (NAME_PARAM, name);

        try
        {
            alist = performQuery ("aclByName", map);
            if (alist.size () > 0)
            {
                acl = (Acl) alist.get (0);
            }
            return acl;
        }
        catch (Exception ex)
        {
            _log.error ("error loading acl with name: " + name, ex);
            throw new InfobitException ("error loading acl with name: " + name, ex);
        }
    }

    public Acl setDescription (Acl acl, String description)
            throws InfobitException, InfobitSecurityException
    {
        checkSuperuser ();

        // The superuser check runs before this type check, so a non-superuser gets a security
        // exception even when the object is of the wrong type.
        if (!(acl instanceof AclImpl))
        {
            throw new InfobitException ("supplied acl is of wrong type");
        }

        AclImpl impl = (AclImpl) acl;
        // The passed object is changed in memory before doUpdate persists it, so if the update
        // fails the caller's object still holds the new description.
        impl.setDescription (description);
        doUpdate (impl);
        return impl;
    }


    /**
     * The id that doCreate returns is not used here; the caller gets back the same instance that
     * was saved.
     */
    public Acl createAcl (String name, String description)
            throws InfobitException, InfobitSecurityException
    {
        checkSuperuser ();

        AclImpl acl = new AclImpl ();
        acl.setName (name);
        acl.setDescription (description);

        try
        {
            doCreate (acl);
            return acl;
        }
        catch (Exception ex)
        {
            _log.error ("error creating acl", ex);
            throw new InfobitException ("error creating acl", ex);
        }
    }

    public void removeAcl (Acl acl) throws InfobitException, InfobitIntegrityException,
            InfobitSecurityException
    {
        checkSuperuser ();
        // The check uses the infobits collection on the passed object, and a null collection
        // counts the same as an empty one, meaning the ACL is unused.
        if (acl.getInfobits () != null && acl.getInfobits ().size () > 0)
        {
            throw new InfobitIntegrityException ("acl " + acl.getName () +
                    " can not be removed because infobits are using it");
        }

        try
        {
            // doRemove also accepts an ACL that is not attached to the current session, because it
            // reloads it by id before deleting it.
            doRemove (acl);
        } catch (Exception ex)
        {
            _log.error ("error while ACL removal", ex);
            throw new InfobitException ("error while ACL removal", ex);
        }
    }

    public Collection listAcl () throws InfobitException
    {

        HashMap map = new HashMap ();
        Collection retval = Collections.EMPTY_LIST;

        try
        {
            // The named query is run with an empty map, so the parameter-binding loop in
            // performQuery binds nothing; the EMPTY_LIST default is replaced when the query
            // succeeds, and the failure path throws.
            retval = performQuery ("listAclByName", Collections.EMPTY_MAP);
        } catch (Exception ex)
        {
            _log.error ("error listing acl", ex);
            throw new InfobitException ("error listing capabilities", ex);
        }

        return retval;
    }

    /**
     * This overload for AclImpl calls BaseDAO's doUpdate(Object) and turns its generic Exception
     * into an InfobitException, so callers such as setDescription need no catch block.
     */
    void doUpdate (AclImpl impl) throws InfobitException
    {
        try
        {
            super.doUpdate (impl);
        } catch (Exception ex)
        {
            _log.error ("error while updating acl", ex);
            throw new InfobitException ("error while updating acl", ex);
        }
    }

    /**
     * Uses the security provider given to the constructor; it throws before any session is taken,
     * so a refused call leaves no session or transaction behind.
     */
    void checkSuperuser () throws InfobitSecurityException
    {
        if (!this.getSecurityProvider ().isSuperuser ())
        {
            throw new InfobitSecurityException ("desired operation not allowed");
        }
    }
}
