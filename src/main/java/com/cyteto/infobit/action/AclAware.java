package com.cyteto.infobit.action;

import com.cyteto.infobit.data.Acl;

/**
 * Objects implementing this interface are aware of an Acl.
 */
public interface AclAware {
	public Acl getAcl();
}
