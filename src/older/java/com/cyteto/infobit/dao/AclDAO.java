/*
 * Manages ACL entities through BaseDAO: reads go through the named queries whose names are held in
 * AclImpl, and every write first calls checkSuperuser. Write failures are logged and surface as
 * InfobitException after the session has been rolled back and reset. Only AclImpl instances can be
 * modified, since their setters are package-private.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.AclManager;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.security.SecurityProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.hibernate.SessionProvider;

public class AclDAO
    extends BaseDAO
    implements AclManager {

  private static Log _log = LogFactory.getLog (AclDAO.class);

  public AclDAO (SecurityProvider sec, SessionProvider sess) {
    super (sec, sess);
  }

  /**
   * Binds the name to the "name" parameter of the named query and returns the first match, or null
   * when none is found.
   */
  public Acl getAcl (String name)
      throws InfobitException {

    Acl acl = null;
    Map map = new HashMap ();
    map.put ("name", name);

    try {
      List alist = performQuery (AclImpl.ACL_BY_NAME, map);

      if (alist.size () > 0) {
        acl = (Acl) alist.get (0);
      }

      return acl;
    } catch (Exception ex) {
      _log.error ("error loading acl with name: " + name, ex);
      throw new InfobitException ( ("error loading acl with name: " + name), ex);
    }
  }

  public Acl setDescription (Acl acl, String description)
      throws InfobitException, InfobitSecurityException {
    checkSuperuser ();

    // Any other Acl implementation is rejected, because only AclImpl exposes a setter this class
    // can reach.
    if (acl instanceof AclImpl) {
      AclImpl aclImpl = (AclImpl) acl;

      aclImpl.setDescription (description);
      doUpdate (aclImpl);

      return aclImpl;
    } else {
      throw new InfobitException ("supplied acl is of wrong type");
    }
  }

  public Acl createAcl (String name, String description)
      throws InfobitException, InfobitSecurityException {
    // The superuser check runs before the entity is built, so a refused caller gets
    // InfobitSecurityException and nothing is saved.
    checkSuperuser ();

    AclImpl impl = new AclImpl ();

    impl.setName (name);
    impl.setDescription (description);

    try {
      doCreate (impl);

      return impl;
    } catch (Exception ex) {
      _log.error ("error creating acl", ex);
      throw new InfobitException ("error creating acl", ex);
    }
  }

  public void removeAcl (Acl acl)
      throws InfobitException, InfobitIntegrityException, InfobitSecurityException {
    checkSuperuser ();

    // Removal is refused while the ACL still has infobits; a null or empty collection lets it
    // through.
    if ((acl.getInfobits () != null) && (acl.getInfobits ().size () > 0)) {
      throw new InfobitIntegrityException ("acl " + acl.getName () +
          " can not be removed because infobits are using it");
    }

    try {
      doRemove (acl);
    } catch (Exception ex) {
      _log.error ("error while ACL removal", ex);
      throw new InfobitException ("error while ACL removal", ex);
    }
  }

  public Collection listAcl ()
      throws InfobitException {
    Map queryParam = new HashMap ();
    Collection retval = Collections.EMPTY_LIST;

    try {
      // The list query takes no parameters, so an empty map is bound.
      retval = performQuery (AclImpl.LIST_BY_NAME,
                             Collections.EMPTY_MAP);
    } catch (Exception ex) {
      _log.error ("error listing acl", ex);
      throw new InfobitException ("error listing capabilities", ex);
    }

    return retval;
  }

  /**
   * Adds an ACL-specific log entry and message; the inherited doUpdate has already rolled back and
   * reset the session before this catch sees the failure.
   */
  void doUpdate (AclImpl impl)
      throws InfobitException {

    try {
      super.doUpdate (impl);
    } catch (Exception ex) {
      _log.error ("error while updating acl", ex);
      throw new InfobitException ("error while updating acl", ex);
    }
  }

  /**
   * Throws if the security provider does not report superuser rights; createAcl, setDescription
   * and removeAcl call it first.
   */
  void checkSuperuser ()
      throws InfobitSecurityException {
    if (!getSecurityProvider ().isSuperuser ()) {
      throw new InfobitSecurityException ("desired operation not allowed");
    }
  }

  private static final String NAME_PARAM = "name";
}
