package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.external.InfobitExporter;

import java.io.InputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Infobit exporter that uses velocity to generate the XML from a template
 * file.
 * 
 */
public class VelocityExporter implements InfobitExporter
{
    private static final Log _log = LogFactory.getLog( VelocityExporter.class );

    private static final String VELO_PROP_PATH =
        "/com/cyteto/infobit/external/impl/exporterVelocity.properties";

    /**
     * Resolved by the resource loaders configured in the properties file, not through
     * Class.getResourceAsStream like VELO_PROP_PATH.
     */
    private static final String COLLECTION_TEMPLATE =
        "com/cyteto/infobit/external/impl/infobit-collection.vm";

    /**
     * Static, so setManager on any instance changes the manager used by every VelocityExporter.
     */
    private static InfobitManager _manager;

    private VelocityEngine _engine = null;
    private ExportRenderHelper _helper = new ExportRenderHelper();


    /**
     * Constructor.
     */
    public VelocityExporter()
    {
        // The engine is created here but can only be used once init has loaded its configuration.
        _engine = new VelocityEngine();
    }


    /**
     * Gets manager.
     */
    public InfobitManager getManager()
    {
        return _manager;
    }


    /**
     * Sets manager.
     */
    public void setManager( InfobitManager manager )
    {
        _manager = manager;
    }


    /**
     * Inits velocity.
     * @throws InfobitException in case velocity setup failed.
     */
    public void init()
        throws InfobitException
    {
        try
        {
            Properties vp = new Properties();
            // The leading slash makes the path absolute on the classpath. A missing file gives a
            // null stream, load then fails, and the failure is wrapped below.
            InputStream ps = getClass().getResourceAsStream( VELO_PROP_PATH );
            vp.load( ps );
            _engine.init( vp );
            _helper.init();
        }
        catch ( Exception e )
        {
            _log.error( "unable to init velocity", e );
            throw new InfobitException( e );
        }
    }


    /**
     * Exports infobits to writer.
     * @param infobits infobits to export
     * @param writer to write to
     * @throws InfobitException in case of invalid infobits or failure opening
     *         data streams
     */
    public synchronized void export( Collection infobits,
                                     Writer writer )
        throws InfobitException
    {
        try
        {
            VelocityContext vc = new VelocityContext();
            // These keys become the template variables $manager, $infobits and $helper, so
            // renaming one breaks the template.
            vc.put( "manager", _manager );
            vc.put( "infobits", infobits );
            vc.put( "helper", _helper );
            _engine.mergeTemplate( COLLECTION_TEMPLATE, vc, writer );
        }
        catch ( Exception e )
        {
            // Any failure during the merge is wrapped; output already written stays in the writer.
            _log.error( "failure converting infobits to XML", e );
            throw new InfobitException( e );
        }
    }
}
