/*
 * Collects text content in memory through the writer from getDestination. persistBuffer then has
 * the manager create a text version from the inherited infobit, name and keywords, and returns
 * resolveVersion().
 */
package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Text content node.
 * 
 */
class TextContentNode extends ContentNode
{
    private StringWriter _destination;


    TextContentNode()
    {
        _destination = new StringWriter();
    }


    /**
     * Gets destination.
     */
    Writer getDestination()
    {
        return _destination;
    }


    /**
     * Persists the text content.
     * @return the resolved version.
     */
    Object persistBuffer()
        throws InfobitException,
               InfobitSecurityException
    {
        // The owning infobit must be set before persisting. Otherwise IllegalStateException is
        // thrown and the manager creates nothing.
        if ( _infobit == null )
        {
            throw new IllegalStateException( "unresolved dependency" );
        }
        String text = _destination.toString();
        _manager.createText( _infobit, _name, text, _keywords );
        return resolveVersion();
    }
}
