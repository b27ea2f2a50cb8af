/*
 * Declares a QDox doclet tag that gives a prefix, a type and an optional acl, each as a string.
 */
package com.cyteto.infobit.xdoclet.qtags;

import com.thoughtworks.qdox.model.DocletTag;

public interface InfobeanFactoryTag extends DocletTag {
	
	public abstract String getPrefix();
	
	public abstract String getType();
	
	/**
	 * Optional; null when absent.
	 */
	public abstract String getAcl();
	
	
}
