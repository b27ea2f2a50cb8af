/*
 * Chooses template text for an infobit by the type of its current content. Binary content and
 * sequences get fixed classpath templates. A script streams the primitive content of its own
 * template infobit, and other primitive content streams itself. Anything else, missing content or
 * any exception yields null, with exceptions logged.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServletRenderManager extends RenderManager
{

    private static Log _log = LogFactory.getLog( ServletRenderManager.class );

    /**
     * Classpath resource names, resolved through the thread context class loader, which returns
     * null when the resource is absent.
     */
    private static final String BINARY_TEMPLATE = "com/cyteto/infobit/render/velocity/binary.vm";
    private static final String SEQUENCE_TEMPLATE = "com/cyteto/infobit/render/velocity/sequence.vm";

    public ServletRenderManager( InfobitManager manager )
    {
        super( manager );
    }

    /**
     * obtains inputstream for infobit. This maybe stream for its primitive content or
     * a stream retrieved via velocity template in case of say: sequence
     */
    public InputStream getContentStream ( Infobit infobit )
    {
        try
        {
            System.err.println( "retrieving content for: " + infobit.getName() );

            Content content = getInfobitContent ( infobit );

            System.err.println( "content is: " + content );

            if ( content == null )
            {
                // requesting empty script and such stuff wont get passed through....
                return null;
            }
            // The checks run in this order and the first match wins, so content matching more than
            // one type takes the earlier branch.
            if ( content instanceof BinaryContent )
            {
                System.err.println( "template for binary: " + Thread.currentThread().getContextClassLoader().getResourceAsStream ( this.BINARY_TEMPLATE ) );

                return ( Thread.currentThread().getContextClassLoader().getResourceAsStream ( this.BINARY_TEMPLATE  ) );
            }
            else
            if ( content instanceof Script )
            {
                // The script's template is itself an infobit; its actual version's content is cast
                // to PrimitiveContent and streamed by the InfobitManager. A missing version or a
                // non-primitive template throws, and the catch below turns that into null.
                return
                        ( getInfobitManager().getContent ( (PrimitiveContent) ( (Script) content ).getTemplate().getActualVersion().getContent() ) );
            }
            else if ( content instanceof PrimitiveContent )
            {
                return
                        ( getInfobitManager().getContent ( (PrimitiveContent) content ) );
            }
            else if ( content instanceof Sequence )
            {
                return Thread.currentThread().getContextClassLoader().getResourceAsStream ( this.SEQUENCE_TEMPLATE  );
            }
            // Content of any other type has no stream here.
            return null;
        } catch ( Exception ex )
        {
            _log.error ( "exception while processing infobit " + infobit.getName(), ex );
            return null;
        }
    }
}
