package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitManager;

/**
 * Objects implementing this interface will provide the InfobitManager to an
 * Action to perform it's function.
 * 
 */
public interface InfobitManagerAware {
	/**
	 * Obtain the InfobitManager instance used for execution of this Action.
	 * 
	 * @return InfobitManager this Action is going to work with.
	 */
	public InfobitManager getInfobitManager();
}
