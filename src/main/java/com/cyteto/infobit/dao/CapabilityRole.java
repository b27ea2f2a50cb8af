/*
 * Holds one AclImpl paired with one CapabilityImpl as a plain mutable bean with no checks, so each
 * stays null until set.
 */
package com.cyteto.infobit.dao;

final
class CapabilityRole {


    private AclImpl _acl;
    private CapabilityImpl _capability;


    /**
     * Package-private, so only code in this package can create one.
     */
    CapabilityRole () {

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
    void setAcl ( AclImpl acl ) {
        _acl = acl;
    }


    public
    void setCapability ( CapabilityImpl capability ) {
        _capability = capability;
    }

}
