/*
 * Renders an infobit, found by name, by id or given directly, through one entry point template. It
 * finds the infobit with the InfobitManager that the RenderManager holds. It builds a two-layer
 * context over the caller's parameters and adds the infobit and the render manager. Then the
 * engine merges the entry point template into the writer. Rendering errors are logged with the
 * infobit's name and rethrown.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.render.InfobitRenderer;

import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * velocity based infobit renderer.
 */
public class VelocityRenderer implements InfobitRenderer
{

    private static Log _log = LogFactory.getLog( VelocityRenderer.class );

    private VelocityEngine _velocityEngine;

    private RenderManager _renderManager;

    public VelocityRenderer ( VelocityEngine engine, RenderManager renderManager )
    {
        this.setVelocityEngine ( engine );
        this.setRenderManager ( renderManager );
    }

    public VelocityEngine getVelocityEngine()
    {
        return _velocityEngine;
    }

    public RenderManager getRenderManager()
    {
        return _renderManager;
    }

    public void setVelocityEngine ( VelocityEngine velocityEngine )
    {
        this._velocityEngine = velocityEngine;
    }

    public void setRenderManager ( RenderManager renderManager )
    {
        this._renderManager = renderManager;
    }

    /**
     * getInfobit logs a failed lookup and returns null instead of throwing, and that null is
     * passed on to render.
     */
    public void render( String name, Writer writer, Map parameters ) throws Exception
    {
        Infobit ibit = this.getInfobit ( name );

        render( ibit, writer, parameters );
    }

    /**
     * Unlike lookup by name, an exception from loadInfobit reaches the caller unchanged.
     */
    public void render( Serializable id, Writer writer, Map parameters ) throws Exception
    {
        Infobit ibit = this.getRenderManager().getInfobitManager().loadInfobit ( id );

        render( ibit, writer, parameters );
    }

    public void render( Infobit infobit, Writer writer, Map parameters ) throws Exception
    {
        // set up the context with the infobit, the render manager and the parameters


        VelocityContext vc =  new VelocityContext ( new HashMap(), new VelocityContext ( parameters ) );

        vc.put ( "_name_", infobit );

        // Lets directives running inside the template reach this RenderManager under its context
        // key.
        vc.put( RenderManager.CONTEXT_KEY, this.getRenderManager() );


        // now render the infobit through the entry point template

        try
        {
            // The engine loads the entry point template by resource name, and only the infobit
            // object and the render manager are added to the caller's parameters.
            getVelocityEngine().mergeTemplate (this.ENTRYPOINT_TEMPLATE, vc, writer );
        }
        catch ( Exception ex )
        {
            _log.error ( "exception while rendering infobit: " + infobit.getName(), ex );
            throw ex;
        }
    }

    /**
     * Package-private lookup by name; the found infobit is written to the debug log when debug
     * logging is on.
     */
    Infobit getInfobit ( String name )
    {
        try
        {
            Infobit ibit = this.getRenderManager().getInfobitManager().getInfobit ( name );

            if ( _log.isDebugEnabled() )
            {
                _log.debug ( "found infobit for name: " + name + " / "  + ibit );
            }

            return ibit;
        }
        catch ( Exception ex )
        {
            _log.error ( "could not load infobit: " + name, ex );
            return null;
        }
    }

    private static final String ENTRYPOINT_TEMPLATE = "com/cyteto/infobit/render/velocity/entrypoint.vm";
}
