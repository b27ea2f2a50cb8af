package com.cyteto.infobit.external;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;

import java.io.Writer;
import java.util.Collection;

/**
 * Generates external text representation of Infobits.
 * 
 *
 */
public interface InfobitExporter {

  /**
   * Sets this exporter's manager. Must be invoked after
   * instantiating the exporter.
   * 
   * @param manager
   */
  public void setManager( InfobitManager manager );
  
  /**
   * Gets this contents manager.
   * 
   * @return current manager
   */
  public InfobitManager getManager();
  
  /**
   * Prepares the exporter once the manager is set; throws InfobitException if it cannot be
   * prepared.
   */
  public void init() throws InfobitException;
  
  /**
   * Writes external representation of infobits to the given
   * output. The elements of the passed collection must be instances
   * of <code>Infobit</code>. 
   * 
   * @throws InfobitException if any problem occurs during
   * read access to the internal infobits, or during write
   * access to the external source.
   */
  public void export( Collection infobits, Writer out )
    throws InfobitException;
  
}
