package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Acl;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistent acl. Setters are package-private, so only the dao package can change its fields.
 */
class AclImpl
    extends BaseEntityImpl
    implements Acl {

  /**
   * Names of Hibernate named queries, resolved by performQuery. ACL_BY_NAME binds the parameter
   * "name".
   */
  static final String ACL_BY_NAME = "aclByName";

  static final String LIST_BY_NAME = "listAclByName";

  private String _name;

  private String _description;

  private Collection _infobits;

  private static Log _log = LogFactory.getLog (AclImpl.class);

  /**
   * @see Acl#getName()
   */
  public String getName () {
    return _name;
  }

  /**
   * @see Acl#getDescription()
   */
  public String getDescription () {
    return _description;
  }

  /**
   * @see Acl#getInfobits()
   */
  public Collection getInfobits () {
    return _infobits;
  }

  /**
   * sets name
   *
   * @param name name to set
   */
  void setName (String name) {
    _name = name;
  }

  /**
   * sets description
   *
   * @param description description to set
   */
  void setDescription (String description) {
    _description = description;
  }

  /**
   * sets infobits
   *
   * @param infobits infobits to set
   */
  void setInfobits (Collection infobits) {
    _infobits = infobits;
  }
}
