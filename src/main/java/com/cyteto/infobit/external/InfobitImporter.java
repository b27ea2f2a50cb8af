package com.cyteto.infobit.external;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;

import java.io.Reader;
import java.util.List;

/**
 * Imports a single or several Infobits from an external source. 
 * <p>
 * First set the manager through {@link #setManager(InfobitManager)}. Then
 * establish security by calling {@link #setAcl(Acl)}. The import of the 
 * infobits is done in several phases. After creating the instance one must
 * initialize it by calling {@link #init()}. Then call {@link #importInfobits}
 * to read from some data source and create or update the corresponding
 * infobits.
 * <p>
 * To reuse the same importer for other data source or other infobits, call
 * {@link #importInfobits} again. Note that you must not call {@link #setAcl(Acl)}
 * or {@link #setManager(InfobitManager)} in this case.
 *
 * 
 *
 */
public interface InfobitImporter {

  /**
   * Sets this importer's manager. Must be invoked after
   * instantiating the importer.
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
   * Sets  user permissions. Must be invoked before importing from
   * external source.
   * 
   * @param acl user permissions
   */
  public void setAcl( Acl acl );
  
  /**
   * Initializes the importer. Must be called after
   * <code>setXXX()</code> methods.
   * 
   * @throws InfobitException if internal error occurs
   */
  public void init() throws InfobitException;
  
  /**
   * Imports one or several infobits. Depending on the content of the
   * external data source, already existing infobits may be overwritten
   * (eg if infobits from some backup location or working copy are
   * imported.)
   * <p>
   * You may pass a non-<code>null</code> value for <code>infobits</code>.
   * This method then stores the infobits to be imported in the list. The
   * list may be <code>null</code> (nothing to import), or may already contain
   * some infobits from this importer, if a previous call of this method
   * has imported several infobits.
   * 
   * @param source external source as pure text string containing the data
   * to import
   * @param sourceID external ID of the source, eg file name or URL
   * @param infobits list of previously imported infobits; this list must have
   * been passed to this method through a previous call (in doubt, pass
   * <code>null</code>); depending on the source, a newly imported
   * infobit may be added to this list
   * @return list of imported infobits
   */
  public List importInfobits( Reader source, String sourceID,
                              List infobits )
    throws InfobitException,InfobitSecurityException;
  
}
