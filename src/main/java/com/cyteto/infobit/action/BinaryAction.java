/*
 * Web action that finds an infobit by the name set on the action and, on save, stores the first
 * uploaded file of a multipart request as a new binary version. That version becomes the infobit's
 * actual version. An unknown name or any exception adds an error message and returns ERROR. A
 * request with no multipart part or no file leaves the infobit unchanged and still returns
 * SUCCESS.
 */
package com.cyteto.infobit.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

/**
 * Performs load infobit operation, inherits from LoadInfobitAction and adds
 * saving of uploaded binary content.
 */
public abstract class BinaryAction extends LoadInfobitAction implements CommandDriven {
	
	// ------------------------------------------------------------------------
	public BinaryAction() {
	}
	
	// ------------------------------------------------------------------------
	public String doSave() throws Exception {
		try {
			if( log.isDebugEnabled() )
				log.debug( "saving binary content for infobit with name: " + getName() );
			
			// Fills the action's infobit from getName(); it is null when no infobit has that name.
			loadInfobit();
			
			if( getInfobit() == null ) {
				log.error( "could not load infobit fragment " + getName() );
				addErrorMessage( "could not load infobit fragment " + getName() );
				
				return ERROR;
			}
			
			// getContentType is non-null only for a multipart request holding at least one file,
			// which keeps getContentStream from asking for a file name that is not there.
			if( haveMultipart() && ( getContentType() != null ) )
				getInfobitManager().setActualVersion(
						getInfobit(),
						getInfobitManager().createBinary(
						getInfobit(),
						"0",
						getContentStream(),
						getContentType(),
						Collections.EMPTY_SET ) );
			
			return SUCCESS;
		}
		catch( Exception ex ) {
			addErrorMessage( "binary insert failed" + ex );
			log.error( "binary insert failed", ex );
			
			return ERROR;
		}
	}
	
	// ------------------------------------------------------------------------
	InputStream getContentStream() throws FileNotFoundException {
		// Only the first file name from the enumeration is used; any further uploaded files are
		// ignored.
		String fileName = ( String ) ActionContext.getContext().getMultiPartRequest().getFileNames().nextElement();
		File f = ActionContext.getContext().getMultiPartRequest().getFile( fileName );
		
		if( log.isDebugEnabled() ) {
			log.debug( "file name: " + fileName );
			log.debug( "file supplied: " + f );
		}
		
		// Returns null when the request holds no file under that name.
		return ( f != null )
				? ( InputStream ) new FileInputStream( f )
				: null;
	}
	
	// ------------------------------------------------------------------------
	String getContentType() {
		// hasMoreElements is checked first so nextElement is only called when a file name exists.
		if( haveMultipart() && ActionContext.getContext().getMultiPartRequest().getFileNames().hasMoreElements() ) {
			String fileName = ( String ) ActionContext.getContext().getMultiPartRequest().getFileNames().nextElement();
			
			return ActionContext.getContext().getMultiPartRequest().getContentType( fileName );
		}
		else
			return null;
	}
	
	// ------------------------------------------------------------------------
	boolean haveMultipart() {
		return ActionContext.getContext().getMultiPartRequest() != null;
	}
}
