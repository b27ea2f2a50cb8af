package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.InfobitSecurityException;

import webwork.action.ActionSupport;

/**
 * Removal action for the infobit's.
 */
public abstract class RemoveInfobitAction extends ActionSupport implements PoolAware, InfobitManagerAware {
	
	// ------------------------------------------------------------------------
	private String _name;
	
	// ------------------------------------------------------------------------
	public RemoveInfobitAction() {
	}
	
	// ------------------------------------------------------------------------
	public String getName() {
		return _name;
	}
	
	// ------------------------------------------------------------------------
	public void setName( String name ) {
		_name = name;
	}
	
	// ------------------------------------------------------------------------
	public String doExecute() throws Exception {
		try {
			removeInfobit();
			
			getPool().flush();
		}
		catch( Exception ex ) {
			addErrorMessage( "infobit removal failed" + ex.getMessage() );
			log.error( "infobit creation failed:" + getName(), ex );
			return ERROR;
		}
		
		return SUCCESS;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Perform actual removal of the infobit.
	 * 
	 * @throws InfobitIntegrityException
	 * @throws InfobitSecurityException
	 * @throws InfobitException
	 */
	void removeInfobit() throws InfobitException, InfobitSecurityException, InfobitIntegrityException {
		getInfobitManager().removeInfobit( getName() );
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Action that is aware of the connection pool can provide it.
	 * 
	 * @return InfobitPool instance to be used within this Action.
	 */
	public abstract InfobitPool getPool();
	
	// ------------------------------------------------------------------------
	/**
	 * Action that is aware of the InfobitManager can provide it.
	 * 
	 * @return InfobitManager instance to be used within this Action.
	 */
	public abstract InfobitManager getInfobitManager();
	
	// ------------------------------------------------------------------------
}
