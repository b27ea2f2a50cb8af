/*
 * Stores an uploaded file as binary content of an infobit. doSave first loads the infobit by name
 * through the inherited loadInfobit, then reads the first file of the current multipart request.
 * It creates a version named after the current date and time, stores the file in it with empty
 * keywords and attributes, and makes that version the actual one. A request without a multipart
 * part or a content type stores nothing and still returns "success".
 */
package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;

import webwork.action.ActionContext;

/**
 * A base class for binary content storing actions
 * 
 *
 */
public abstract class BinaryAction extends LoadInfobitAction {
  
  
  /**
   * Constructor using infobit manager
   * @param infobitManager
   */
  public BinaryAction(
      InfobitManager infobitManager ) {
    super( infobitManager );
  }
  
  
  /**
   * saves binary content
   */
  public String doSave() throws Exception {
 
    try {

      if (log.isDebugEnabled())
        log.debug( "saving binary content for infobit with name: " + getName() );

      loadInfobit();
      // getInfobit returns null for an unknown name, so the check happens before any version is
      // created.
      if ( getInfobit() == null ) {
        log.error( "could not load infobit fragment " + getName() );
        addErrorMessage( "could not load infobit fragment " + getName() );
        return "error";
      }
      
      // create version and store content
      if (haveMultipart() && getContentType()!=null) {
        // The content is stored before setActualVersion runs, so if createBinary throws, the
        // infobit keeps its previous actual version, although the new version may already exist.
        Version version = getInfobitManager().createVersion(
            getInfobit(),
            new Date().toString() );
        getInfobitManager().createBinary(
            version,
            getContentStream(),
            getContentType(),
            Collections.EMPTY_SET,
            Collections.EMPTY_MAP );
        getInfobitManager().setActualVersion( 
            getInfobit(),
            version );
      }
      
    } catch ( Exception ex ) {
      addErrorMessage( "binary insert failed" + ex );
      log.error( "binary insert failed", ex );
      return "error";
    }
    
    return "success";
    
  }
  
  
  /**
   * returns the binary input stream
   */
  InputStream getContentStream()
  throws FileNotFoundException {
    
    // Only the first file name of the request is used, and any further uploaded files are ignored.
    // doSave reaches this point only after getContentType found a file name.
    String fileName = (String)ActionContext.getContext().getMultiPartRequest().
        getFileNames().nextElement();
    File contentFile = ActionContext.getContext().getMultiPartRequest().getFile( fileName );
    
    if (log.isDebugEnabled()) {
      log.debug( "file name: "+ fileName );
      log.debug( "file supplied: "+ contentFile );
    }
    
    // A missing file yields null rather than an exception.
    if (contentFile!=null)
      return new FileInputStream( contentFile );
    
    return null;
    
  }
  
  
  /**
   * returns the content type
   */
  String getContentType() {
    
    // Without a multipart request there is no content type, which makes doSave skip storing.
    if (!haveMultipart())
      return null;
    
    if (ActionContext.getContext().getMultiPartRequest().
        getFileNames().hasMoreElements()) {
      
      String fileName = (String)ActionContext.getContext().getMultiPartRequest().
          getFileNames().nextElement();
      return ActionContext.getContext().getMultiPartRequest().getContentType( fileName );
      
    }
    
    return null;
    
  }
  
  
  /**
   * tests if multpart form data are available
   */
  boolean haveMultipart() {
    return ActionContext.getContext().getMultiPartRequest()!=null;
  }
  
}
