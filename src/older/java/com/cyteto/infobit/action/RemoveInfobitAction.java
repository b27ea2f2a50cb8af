package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;

/**
 * A base class for actions that remove an infobit
 * 
 *
 */
public abstract class RemoveInfobitAction extends BaseInfobitAction {
  
  
  private String _name;
  
  
  /**
   * Constructor
   * @param manager the infobit manager
   */
  public RemoveInfobitAction(
      InfobitManager manager ) {
    super( manager );
  }



  /**
   * @return infobit name
   */
  public String getName() {
    return _name;
  }
  
  
  /**
   * setter for the name of the infobit to be removed
   */
  public void setName(
      String name ) {
    _name = name;
  }
  
  
  /**
   * remove infobit
   */
  public String doExecute() throws Exception {
        
    try {
          
      removeInfobit();
            
    } catch ( Exception ex ) {
      addErrorMessage( "infobit removal failed" + ex.getMessage() );
      log.error( "infobit creation failed:" + getName(), ex );
      return "error";
    }
    
    return "success";
    
  }



  /**
   * removes the infobit under the specified name
   */
  void removeInfobit()
  throws InfobitException, InfobitSecurityException, InfobitIntegrityException {
    
    // Per the interface, a name with no infobit is ignored instead of raising.
    getInfobitManager().removeInfobit( getName() );
  }
  
}
