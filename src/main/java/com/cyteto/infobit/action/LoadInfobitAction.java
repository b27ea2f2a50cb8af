package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;

import webwork.action.ActionSupport;

/**
 * Performs loading of the infobit from repository by full and unique natural
 * key of the infobit concatenated by dots (".").
 */
public abstract class LoadInfobitAction extends ActionSupport implements InfobitManagerAware {
	
	// ------------------------------------------------------------------------
	private String _name;
	private Infobit _infobit;
	
	// ------------------------------------------------------------------------
	public LoadInfobitAction() {
	}
	
	// ------------------------------------------------------------------------
	public String getName() {
		return _name;
	}
	
	// ------------------------------------------------------------------------
	public Infobit getInfobit() {
		return _infobit;
	}
	
	// ------------------------------------------------------------------------
	public void setName( String name ) {
		_name = name;
	}
	
	// ------------------------------------------------------------------------
	public void setInfobit( Infobit infobit ) {
		_infobit = infobit;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Performs execution of the loading task.
	 * 
	 * @return String result of the operation.
	 */
	public String doExecute() throws Exception {
		try {
			if( log.isDebugEnabled() )
				log.debug( "loading infobit: " + getName() );
			
			loadInfobit();
			
			return SUCCESS;
		}
		catch( Exception ex ) {
			log.error( "exception occured while loading infobit: " + getName(), ex );
			addErrorMessage( "exception occured while loading infobit: " + getName() + ex.getMessage() );
			
			return ERROR;
		}
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Loads the infobit with the current name and stores it in this action.
	 * 
	 * @throws InfobitException
	 * @throws InfobitSecurityException
	 */
	public void loadInfobit() throws InfobitException, InfobitSecurityException {
		setInfobit( getInfobitManager().getInfobit( getName() ) );
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Obtain the InfobitManager instance used for execution of this Action.
	 * 
	 * @return InfobitManager this Action is going to work with.
	 */
	public abstract InfobitManager getInfobitManager();
	
	// ------------------------------------------------------------------------
}
