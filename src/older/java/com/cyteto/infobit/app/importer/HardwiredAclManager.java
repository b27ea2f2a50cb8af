/*
 * Makes every ACL lookup resolve to one configured name, regardless of the name asked for, while
 * inheriting all other AclDAO behaviour.
 */
package com.cyteto.infobit.app.importer;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.dao.AclDAO;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.security.SecurityProvider;

import org.nanocontainer.hibernate.SessionProvider;

/**
 * Hardwired acl manager that always provides one and the same acl
 */
public class HardwiredAclManager extends AclDAO {

  private String _aclName;

  public HardwiredAclManager (String aclName, SecurityProvider sec,
                              SessionProvider sess) {
    super (sec, sess);
    setAclName (aclName);
  }

  public String getAclName () {
    return _aclName;
  }

  /**
   * The name argument is ignored; the result is whatever AclDAO finds for the configured name, or
   * null if no ACL has it.
   */
  public Acl getAcl (String name)
      throws InfobitException {
    return super.getAcl (getAclName ());
  }

  public void setAclName (String aclName) {
    _aclName = aclName;
  }
}
