/*
 * Declares what an infobit exposes: its name, ACL, current and past versions, and its script and
 * sequence parent lists, plus permission names and attribute keys.
 */
package com.cyteto.infobit.data;

import java.util.List;

public interface Infobit extends Attributed {
	
	public static final String CREATE_PERMISSION = "create_infobit";
	public static final String REMOVE_PERMISSION = "remove_infobit";
	
	// attribute names
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String INDEXABLE_ATTRIBUTE = "indexable";
	public static final String DATE_ATTRIBUTE = "date";
	
	public String getName();
	public List getScriptParents();
	/** 
	 * the acl of the infobit
	 */
	public Acl getAcl();
	public Version getActualVersion();
	public List getVersions();
	public List getSequenceParents();
}
