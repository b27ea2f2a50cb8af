package com.cyteto.infobit.dao;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class BaseEntityImpl
    implements Serializable {
    
    private static Log _log = LogFactory.getLog(BaseEntityImpl.class);

    private Integer _hashCode = null;

    private Integer _id;

    /**
     * The database ID of the entity.
     *
     * @return database ID of the entity.
     */
    public Integer getId() {

        return _id;
    }

    public void setId( Integer id ) {

        _id = id;
    }


    public boolean equals( Object o ) {

        if ( o == null ) {

            if ( _log.isDebugEnabled() ) _log.debug( "" + this + " " + getId() + " does not equals to null" );
            return false;
        }

        if ( _log.isDebugEnabled() )
            _log.debug( "" + this + " " + getId() + " does  equals to " + o + ":" + ( hashCode() == o.hashCode() ) );

        // An unsaved entity has no ID yet and equals only itself; saved ones equal by ID and class.
        if ( this == o ) return true;
        if ( _id == null || !( o instanceof BaseEntityImpl ) || !_id.equals( ( ( BaseEntityImpl ) o ).getId() ) ) return false;
        return hashCode() == o.hashCode();
    }


    public int hashCode() {

        // Computed once from _id and the runtime class, then cached; a setId after the first call
        // leaves the value unchanged.
        if ( null == _hashCode ) {
            _hashCode = new Integer( new org.apache.commons.lang.builder.HashCodeBuilder( 17, 37 ).append( _id ).append( getClass() ).toHashCode() );
        }
        return _hashCode.intValue();
    }
}
