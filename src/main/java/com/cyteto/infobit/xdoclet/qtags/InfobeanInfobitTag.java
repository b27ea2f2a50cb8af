/*
 * Read access to an infobit tag's link and owned parameters.
 */
package com.cyteto.infobit.xdoclet.qtags;

import com.thoughtworks.qdox.model.DocletTag;

public interface InfobeanInfobitTag extends DocletTag {
	
	public abstract String getLink();
	
	public abstract boolean getOwned();
	
	
}
