package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Script node.
 * 
 */
class ScriptNode extends ContentNode
{
    private static final Log _log = LogFactory.getLog( ScriptNode.class );

    private InfobitNode _templateNode;
    private Infobit _template;

    /**
     * Filled in addLink; a node may stand under several keys.
     */
    private Map _linkedNodes = new HashMap(); // key -> InfobitNode
    /**
     * Link key to resolved Infobit, ordered by key; its size counts the links resolved so far.
     */
    private Map _links = new TreeMap();


    /**
     * Gets unresolved dependencies.
     */
    Collection getDependencies()
    {
        // setTemplateNode must be called before this; without a template the dependency set would
        // be incomplete.
        if ( _templateNode == null )
        {
            String m = "unresolved template dependency";
            _log.fatal( m );
            throw new java.lang.IllegalStateException( m );
        }
        // The template node and every link node are added to the inherited dependencies, so all of
        // them must be resolved before persistBuffer runs.
        Collection dep = super.getDependencies();
        dep.add( _templateNode );
        dep.addAll( _linkedNodes.values() );
        return dep;
    }


    /**
     * Sets template node
     * @param node node to set
     */
    void setTemplateNode( InfobitNode node )
    {
        _templateNode = node;
    }


    /**
     * Adds a link node
     * @param key key of the link
     * @param node infobit node of to be linked infobit
     */
    void addLink( String key, InfobitNode node )
    {
        _linkedNodes.put( key, node );
    }


    /**
     * Resolves dependencies.
     * @param dependency buffer node that was persisted
     * @param value value of the buffer node.
     */
    void resolveDependency( BufferNode dependency, Object value )
    {
        // Identity comparison: only the exact node set as template resolves the template. The
        // same node may also stand under one or more link keys, and each of them is resolved.
        boolean found = dependency == _templateNode;
        if ( found )
        {
            _template = (Infobit)value;
        }
        for ( Iterator i = _linkedNodes.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry link = (Map.Entry)i.next();
            if ( dependency.equals( link.getValue() ) )
            {
                _links.put( link.getKey(), (Infobit)value );
                found = true;
            }
        }
        if ( !found )
        {
            super.resolveDependency( dependency, value );
        }
    }


    /**
     * Persists the script.
     * @return the resolved version.
     */
    Object persistBuffer()
        throws InfobitException,
               InfobitSecurityException
    {
        if ( _infobit == null )
        {
            String m = "Unresolved infobit dependency";
            _log.fatal( m );
            throw new java.lang.IllegalStateException( m );
        }
        // Fewer resolved links than link nodes means at least one link node was never resolved.
        if ( _links.size() < _linkedNodes.size() )
        {
            String m = "Unresolved link dependencies";
            _log.fatal( m );
            throw new java.lang.IllegalStateException( m );
        }
        _manager.createScript( _infobit, _name, _template, _links, _keywords );
        return resolveVersion();
    }
}
