package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;

/**
 * A base class for actions that loads an infobit into memory
 * 
 *
 */
public abstract class LoadInfobitAction extends BaseInfobitAction {
  
  
  private String _name;
  /**
   * Filled only by loadInfobit or setInfobit. It is null until one of them runs.
   */
  private Infobit _infobit;
  
  
  /**
   * Constructor
   */
  public LoadInfobitAction(
      InfobitManager infobitManager ) {
    super( infobitManager );
  }



  /**
   * getter for infobit name
   */
  public String getName() {
    return _name;
  }
  
  
  /**
   * getter for infobit, might null
   */
  public Infobit getInfobit() {
    return _infobit;
  }
  
  
  
  /**
   * setter for name of infobit 
   */
  public void setName(
      String name ) {
    _name = name;
  }
  
    
  /**
   * setter for infobit
   */
  public void setInfobit(
      Infobit infobit ) {
    _infobit = infobit;
  }
  
  
  
  /**
   * loads the infobit under specified name
   */
  public String doExecute() throws Exception {
    
    try {
      
      if (log.isDebugEnabled())
        log.debug( "loading infobit: "+ getName() );
      
      // A missing infobit still gives "success" with getInfobit() null. Only an exception gives
      // "error".
      loadInfobit();
      return "success";
      
    } catch ( Exception ex ) {
      log.error( "exception occured while loading infobit: "+ getName(), ex );
      addErrorMessage( "exception occured while loading infobit: "+ getName() + ex.getMessage() );
    }
    
    return "error";
    
  }



  /**
   * loads an infobit
   */
  public void loadInfobit()
  throws InfobitException, InfobitSecurityException {
    
    // The interface returns null for an unknown name, and that null is stored, so getInfobit()
    // must be null-checked by callers.
    Infobit infobit = getInfobitManager().getInfobit( getName() );
    setInfobit( infobit );
    
  }
  
}
