/*
 * Abstract base that carries the InfobitManager and is put into the Velocity context so that
 * directives can reach it. Subclasses decide which stream of template text stands for an infobit.
 * setupContext fills a context with the infobit, its current content and, for scripts, their links
 * before that template renders. getInfobitContent resolves content through the infobit's actual
 * version and gives null when there is none.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Script;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.Context;

public abstract class RenderManager
{
    /**
     * The key under which VelocityRenderer.render stores this manager in the context it builds.
     */
    public static final String CONTEXT_KEY = "__renderManager__";

    private static Log _log = LogFactory.getLog( RenderManager.class );

    private InfobitManager _infobitManager;

    public RenderManager ( InfobitManager infobitManager )
    {
        this.setInfobitManager( infobitManager );
    }

    public InfobitManager getInfobitManager()
    {
        return _infobitManager;
    }

    /**
     * Implementations return template text for the infobit, or null when nothing is to be
     * rendered; InfobitDirective parses the stream and then closes it.
     */
    public abstract InputStream getContentStream ( Infobit infobit );

    /**
     * Puts "infobit" first, then "content" and "version" only when content exists. For a Script it
     * also puts "parentscript" and every link under its own name, so links {header: A, footer: B}
     * give header = A and footer = B. A link named "infobit" or "content" replaces the entry put
     * before it. Any exception is logged, not thrown, which can leave the context partly filled.
     */
    public void setupContext ( Context context, Infobit ibit )
    {
        try
        {

            if ( _log.isDebugEnabled() )
            {
                _log.debug ("setup context for infobit rendering: " + ibit.getName() );
            }

            Content content = getInfobitContent ( ibit );

            context.put ( "infobit", ibit );

            if ( content != null )
            {
                context.put ( "content", content );
                context.put ( "version", content.getVersion() );
            }

            // instanceof is false for null, so an infobit without content skips the script branch.
            if ( content instanceof Script )
            {
                ((Script)content).getLinks();

                context.put ( "parentscript", ibit );

                Iterator iter = ((Script)content).getLinks().keySet().iterator();

                // each link of the script goes into the context under its name
                while ( iter.hasNext() )
                {
                    String name = ( String ) iter.next();

                    Infobit linkIbit = ( Infobit ) ((Script)content).getLinks().get ( name );

                    context.put ( name, linkIbit );

                    if ( _log.isDebugEnabled() )
                    {
                        _log.debug ( "passing link name:  " + name + " value: "  + linkIbit.getName() );
                    }
                }// while
            }
        }
        catch ( Exception ex )
        {
            _log.error ( "exception occured while acquiring infobit params: " + ibit.getName(), ex );
        }
    }

    public void setInfobitManager ( InfobitManager infobitManager )
    {
        this._infobitManager = infobitManager;
    }

    /**
     * Package-private helper; checked exceptions from the infobit pass up to the caller, and null
     * means the infobit has no actual version.
     */
    Content getInfobitContent ( Infobit ibit ) throws InfobitException, InfobitSecurityException
    {
        if ( ibit.getActualVersion() != null )
        {
            return ibit.getActualVersion().getContent();
        }
        else return null;
    }
}
