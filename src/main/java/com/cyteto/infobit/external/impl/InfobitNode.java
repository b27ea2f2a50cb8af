package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Infobit node.
 * 
 */
class InfobitNode extends BufferNode
{
    private static final Log _log = LogFactory.getLog( InfobitNode.class );

    private String _name;
    private boolean _dangling;
    private boolean _predefined;
    private Infobit _infobit;

    /**
     * Gets the infobit name.
     */
    String getName()
    {
        return _name;
    }


    /**
     * Gets the infobit dependencies.
     */
    Collection getDependencies()
    {
        // A new empty set on every call: an infobit node waits on nothing, and a caller may add to
        // the set without touching shared state.
        return new HashSet();
    }


    /**
     * Gets the dangling flag.
     */
    boolean isDangling()
    {
        return _dangling;
    }


    /**
     * Determine whether this infobit was predefined rather than created during
     * import.
     */
    boolean isPredefined()
    {
        return _predefined;
    }


    /**
     * Sets flag whether infobit was predefined.
     */
    void setPredefined( boolean predefined )
    {
        _predefined = predefined;
    }


    /**
     * Sets the infobit name.
     */
    void setName( String name )
    {
        _name = name;
    }


    /**
     * Sets the dangling flag.
     */
    void setDangling( boolean dangling )
    {
        _dangling = dangling;
    }


    /**
     * Resolves dependencies. Infobit nodes don't have
     * any unresolved dependencies remaining, so any call to this method is
     * an illegal state for this class.
     */
    void resolveDependency( BufferNode dependency,
                            Object value )
    {
        // No dependencies are ever reported, so any call means the node graph is inconsistent; it
        // always fails.
        _log.error( "unknown dependency " );
        throw new RuntimeException( "unknown dependency" );
    }


    /**
     * Persists the infobit.
     * @return the infobit.
     */
    Object persistBuffer()
        throws InfobitException,
               InfobitSecurityException
    {
        // The lookup overwrites any value given to setPredefined. An existing infobit of that name
        // is reused; otherwise a new one is created with the inherited ACL.
        _predefined = _manager.hasInfobit( _name );
        if ( _predefined )
        {
            _infobit = _manager.getInfobit( _name );
        }
        else
        {
            _infobit = _manager.createInfobit( _name, _acl );
        }
        // This infobit is the value handed to dependent nodes, which cast it to Infobit.
        return _infobit;
    }
}
