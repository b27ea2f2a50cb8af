/*
 * Declares a QDox doclet tag whose kind and attribute values are both read as strings.
 */
package com.cyteto.infobit.xdoclet.qtags;

import com.thoughtworks.qdox.model.DocletTag;

public interface InfobeanAttributeTag extends DocletTag {
	
	/**
	 * "infobit" or "content".
	 */
	public abstract String getKind();
	
	public abstract String getAttribute();
	
	
}
