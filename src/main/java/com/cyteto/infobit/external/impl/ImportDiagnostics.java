package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.external.ImportMessage;

/**
 * Interface with support for recording messages occurring
 * during import from an external form.
 * 
 *
 */
interface ImportDiagnostics {
  
  /**
   * Records a hint about how the external representation
   * can be improved or how the internal infobit data can 
   * be changed to match the external representation.
   */
  public void record( ImportMessage message );
  
}
