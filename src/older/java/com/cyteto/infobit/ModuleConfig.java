package com.cyteto.infobit;

import com.cyteto.infobit.data.Acl;

/**
 * An interface for module configurations that provides
 * access to all services for webapps
 * 
 *
 */
public interface ModuleConfig {
  
  /**
   * returns the default ACL used by the module
   * @throws InfobitException tx error occured
   */
  public Acl getAcl()
  throws InfobitException;
  
  
  /**
   * returns the infobit manager
   */
  public InfobitManager getInfobitManager();
  
  
}
