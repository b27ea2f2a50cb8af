/*
 * Render manager for fixed templates: a subclass names a classpath resource for each infobit, and
 * getContentStream opens it through the thread context class loader, giving null when that
 * resource is absent.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Infobit;

import java.io.InputStream;

public abstract class TemplatingRenderManager extends RenderManager
{
    public TemplatingRenderManager( InfobitManager manager )
    {
        super( manager );
    }

    public abstract String getTemplateName( Infobit infobit );

    public InputStream getContentStream( Infobit infobit )
    {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream ( getTemplateName ( infobit ) );
    }
}
