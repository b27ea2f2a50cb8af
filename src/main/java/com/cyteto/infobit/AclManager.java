package com.cyteto.infobit;

import com.cyteto.infobit.data.Acl;

import java.util.Collection;

/**
 * An interface for access control list manager
 *
 */
public interface AclManager {

  /**
   * @param name the name of the acl
   * @throws InfobitException
   * @return acl identified by supplied name or null if not found
   */
  public Acl getAcl( String name )
  throws InfobitException;


  /**
   * create an acl
   * @constraint acl name must be unique
   * @throws InfobitException
   * @throws InfobitSecurityException
   */
  public Acl createAcl(
      String name,
      String description )
  throws InfobitException, InfobitSecurityException;


  /**
   * sets a description
   * @throws InfobitException
   * @throws InfobitSecurityException
   */
  public Acl setDescription(
      Acl acl,
      String description )
  throws InfobitException, InfobitSecurityException;

  /**
   * remove an acl
   * @param acl the acl to be removed
   * @throws InfobitIntegrityException if the acl is still referenced
   */
  public void removeAcl( Acl acl )
  throws InfobitIntegrityException, InfobitException, InfobitSecurityException;


  /**
   * returns a collection of all ACL objects
   * @throws InfobitException
   */
  public Collection listAcl()
  throws InfobitException;

}
