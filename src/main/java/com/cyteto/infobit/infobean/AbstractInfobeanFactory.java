package com.cyteto.infobit.infobean;

import com.cyteto.infobit.AclManager;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;

/**
 * Subclasses supply the name prefix and the type. Created infobits are named
 * prefix.millis.threadHash and are attached to the ACL named at construction.
 */
public abstract class AbstractInfobeanFactory  {

    private InfobitManager _infobitManager;
    private AclManager _aclManager;
    private String _aclName;

    public AbstractInfobeanFactory( InfobitManager infobitManager, 
                                    AclManager aclManager, 
                                    String aclName ) {
        setInfobitManager( infobitManager );
        setAclManager( aclManager );
        setAclName( aclName );
    }

    public String getAclName() {
        return _aclName;
    }

    public InfobitManager getInfobitManager() {
        return _infobitManager;
    }

    public AclManager getAclManager() {
        return _aclManager;
    }

    public abstract String getNamePrefix();

    public abstract String getInfobitType();

    /**
     * Matches only when the type attribute equals getInfobitType exactly, so "collection.news"
     * does not match "collection". A missing attribute gives false.
     */
    public boolean isA( Infobit infobit ) {
        return getInfobitType().equals( (String) infobit.getAttributeMap().get( 
            Infobit.TYPE_ATTRIBUTE ) );
    }

    public Acl getAcl() throws InfobitException {
        return getAclManager().getAcl( getAclName() );
    }

    public void setAclName( String aclName ) {
        _aclName = aclName;
    }

    public void setInfobitManager( InfobitManager infobitManager ) {
        _infobitManager = infobitManager;
    }
    
    public void setAclManager( AclManager aclManager ) {
        _aclManager = aclManager;
    }
    
    public Infobit create() throws 
            InfobitException,
            InfobitSecurityException {
        return createInfobit();
    }

    public Infobit createInfobit() throws 
            InfobitException,
            InfobitSecurityException {
        
        final String uname = generateUniqueName();
        
        // The ACL is looked up by name again on every call.
        final Infobit retval = getInfobitManager().createInfobit(
            getNamePrefix() + "." + uname,
            getAcl()
        );

        // The type is set after creation so that isA recognises the new infobit.
        getInfobitManager().setAttribute( retval, 
            Infobit.TYPE_ATTRIBUTE,
            getInfobitType() );
        return retval;
    }

    private static long _lastTime = 0;

    /**
     * A time of 1000 ms and a thread hash of 42 give "1000.42". The time is taken one millisecond
     * past the last one given out when the clock has not moved on, so two calls in the same
     * millisecond return different values.
     */
    public String generateUniqueName() {
        return uniqueTime() + "." +
                Thread.currentThread().hashCode();
    }

    /**
     * The current time in milliseconds, or one past the last value given out when the clock has
     * not moved on since; shared by every infobean factory.
     */
    public static synchronized long uniqueTime() {
        _lastTime = Math.max( System.currentTimeMillis(), _lastTime + 1 );
        return _lastTime;
    }


}
