/*
 * Collects template text in memory through the writer from getDestination. persistBuffer then
 * stores that text as a template under the inherited infobit and name, and returns
 * resolveVersion().
 */
package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Template node.
 * 
 */
class TemplateNode extends ContentNode
{
    private StringWriter _destination = new StringWriter();


    /**
     * Gets destination.
     */
    Writer getDestination()
    {
        return _destination;
    }


    /**
     * Persists the template.
     * @return the resolved version.
     */
    Object persistBuffer()
        throws InfobitException,
               InfobitSecurityException
    {
        // Everything written to the destination so far becomes the template text, so all writing
        // must be finished before persisting.
        String text = _destination.toString();
        _manager.createTemplate( _infobit, _name, text );
        return resolveVersion();
    }
}
