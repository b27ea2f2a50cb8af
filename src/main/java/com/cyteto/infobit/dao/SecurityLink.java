/*
 * Ties an entity to one AclImpl, one CapabilityImpl and a set of roles, each kept as a plain field
 * with a getter and a setter and no checks.
 */
package com.cyteto.infobit.dao;

import java.util.Set;

/**
 * Links an entity to the security system.
 *
 */
final
class SecurityLink extends BaseEntityImpl {


    private AclImpl _acl;
    private CapabilityImpl _capability;
    private Set _roles;


    SecurityLink () {

    }


    public
    AclImpl getAcl () {
        return _acl;
    }


    public
    CapabilityImpl getCapability () {
        return _capability;
    }


    public
    Set getRoles () {
        return _roles;
    }


    public
    void setAcl ( AclImpl acl ) {
        _acl = acl;
    }


    public
    void setCapability ( CapabilityImpl capability ) {
        _capability = capability;
    }


    /**
     * Stores the caller's set itself, not a copy, so later changes to that set show through
     * getRoles.
     */
    public
    void setRoles ( Set roles ) {
        _roles = roles;
    }

}
