package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitManager;

import webwork.action.ActionSupport;

/**
 * A base class for actions that use infobit manager
 * 
 *
 */
public abstract class BaseInfobitAction extends ActionSupport {


  private InfobitManager _infobitManager;
  
  
  /**
   * Constructor using
   * infobit manager
   */
  public BaseInfobitAction(
      InfobitManager infobitManager ) {
    // Calls the overridable setter from the constructor, so a subclass override runs before the
    // subclass's own fields are initialised.
    setInfobitManager( infobitManager );
  }

  
  public InfobitManager getInfobitManager() {
    return _infobitManager;
  }

  
  public void setInfobitManager(
      InfobitManager manager ) {
    _infobitManager = manager;
  }





}
