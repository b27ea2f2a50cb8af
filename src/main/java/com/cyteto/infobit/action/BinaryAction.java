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
				log.debug( ( new StringBuffer()).append( "saving binary content for infobit with name: " ).append(
						getName() )
						.toString() );
			
			loadInfobit();
			
			if( getInfobit() == null ) {
				log.error( ( new StringBuffer()).append( "could not load infobit fragment " ).append( getName() )
						.toString() );
				addErrorMessage( ( new StringBuffer()).append( "could not load infobit fragment " )
						.append( getName() )
						.toString() );
				
				return ERROR;
			}
			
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
			addErrorMessage( ( new StringBuffer()).append( "binary insert failed" ).append( ex ).toString() );
			log.error( "binary insert failed", ex );
			
			return ERROR;
		}
	}
	
	// ------------------------------------------------------------------------
	InputStream getContentStream() throws FileNotFoundException {
		String fileName = ( String ) ActionContext.getContext().getMultiPartRequest().getFileNames().nextElement();
		File f = ActionContext.getContext().getMultiPartRequest().getFile( fileName );
		
		if( log.isDebugEnabled() ) {
			log.debug( ( new StringBuffer()).append( "file name: " ).append( fileName ).toString() );
			log.debug( ( new StringBuffer()).append( "file supplied: " ).append( f ).toString() );
		}
		
		return ( f != null )
				? ( InputStream ) new FileInputStream( f )
				: null;
	}
	
	// ------------------------------------------------------------------------
	String getContentType() {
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
