/*
 * Runs a command-line export that writes the infobits matched by a query as one XML document. main
 * reads the options for encoding, configuration file, output target and query, then opens an
 * ExportWriter on a file or on standard output. It builds a pool from the configuration, queries
 * infobit ids, writes the prologue, runs one render pass per selected exporter, and writes the
 * epilogue. The writer must be started before the first render pass and stopped after the last
 * one, because every rendered fragment has to sit between the opening and closing infobits tags.
 */
package com.cyteto.infobit.app;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.app.export.InfobitDeclarationRenderManager;
import com.cyteto.infobit.app.export.InfobitFullRenderManager;
import com.cyteto.infobit.app.export.InfobitSnapshotRenderManager;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.render.velocity.TemplatingRenderManager;
import com.cyteto.infobit.render.velocity.VelocityRenderer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  <P>
 *  Export application command line class for InfoBit.
 *  Exports infobit data as XML according to selected exporter
 *  and selected query.
 *  </P>
 *
 */
public class Export
{
    /**
     * This value is both the writer's charset and the encoding named in the XML prologue, so the
     * two always match.
     */
    public final static String DEFAULT_ENCODING = "ISO-8859-1";
    /**
     * Configuration file name passed to Import.createPool when no config option is given.
     */
    public final static String DEFAULT_CONFIG = "infobit.properties";
    /**
     * Query used when no query option is given; the always-true condition is passed as is to
     * queryInfobitId.
     */
    public final static String DEFAULT_QUERY = "1=1";
    private static Log _log = LogFactory.getLog( Export.class );

    /**
     * Export application entry point
     * @param args String[] the command line options
     */
    public static void main( String[] args )
        throws Exception
    {
        // inits command-line options
        Options options = new Options();
        OptionHolder optionHolder = new OptionHolder();

        options.addOption( optionHolder.QUERY );
        options.addOption( optionHolder.INFOBIT_DECLARATION );
        options.addOption( optionHolder.SNAPSHOT );
        options.addOption( optionHolder.FULL );
        options.addOption( optionHolder.OUTPUT );
        options.addOption( optionHolder.HELP );
        options.addOption( optionHolder.ENCODING );
        options.addOption( optionHolder.CONFIG );
        CommandLine line = null;

        // Each raw argument is logged between bars so that leading or trailing blanks show up.
        if ( _log.isDebugEnabled() )
        {
            _log.debug( "passed  args:" );
            for ( int i = 0; i < args.length; i++ )
            {
                _log.debug( "|" + args[i] + "|" );
            }
        }

        // parses command line
        try
        {
            PosixParser parser = new PosixParser();
            line = parser.parse( options, args );

            if ( _log.isDebugEnabled() )
            {
                _log.debug( " parsed command line: " + line );
            }
        }
        catch ( ParseException ex )
        {
            // An unknown or malformed option prints the error and the usage text, then exits
            // before any output is opened.
            System.err.println( 
                MessageTranslator.getString( "parse_failed" ) + ex.getMessage() );
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "export", options );
            return;
        }

        // display help
        if ( line.hasOption( optionHolder.HELP.getOpt() ) )
        {
            // Help takes precedence over every other option, so nothing is opened or written.
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "export", options );
            return;
        }

        // get encoding
        String encoding = DEFAULT_ENCODING;
        // An encoding the platform does not support fails only when ExportWriter is built, and by
        // then the output file may already have been created.
        if ( line.hasOption( optionHolder.ENCODING.getOpt() ) )
        {
            encoding = line.getOptionValue( 
                           optionHolder.ENCODING.getOpt() );
        }
        
        // set configuration
        String config = DEFAULT_CONFIG;
        if ( line.hasOption( optionHolder.CONFIG.getOpt() ) )
        {
            config = line.getOptionValue( 
                         optionHolder.CONFIG.getOpt() );
        }

        // creates the output stream
        boolean doCloseWriter = false;
        OutputStream stream = null;
        if ( line.hasOption( optionHolder.OUTPUT.getOpt() ) )
        {
    		if ( _log.isDebugEnabled() )
    		{
    			_log.debug( 
    				"option value: " + 
                    line.getOptionValue( 
                        optionHolder.OUTPUT.getOpt() ) );
    			_log.debug( 
    				"option : " + 
    				optionHolder.OUTPUT.getOpt() );
    		}
    		File f = new File(
                  line.getOptionValue( 
                      optionHolder.OUTPUT.getOpt() ) );
    		
            if ( _log.isDebugEnabled() )
            {
                _log.debug(
                    "writing to file: "
                    + f );
            }
    		
            // An existing file that cannot be written ends the run here, before the pool is
            // created or any byte is written.
            if ( f.exists() )
    		{
    			if ( ! f.canWrite() )
    			{
                    _log.error( 
                        "can not write to specified output file: "
                        + f );
    				return;
    			}
    		}
    		else
    		{
    			// A missing file is created empty first; this throws if its parent directory does
    			// not exist.
    			f.createNewFile();
    		}

            // The writer owns the file stream, so doCloseWriter is set and stop closes it;
            // standard output is flushed but left open.
            stream = new BufferedOutputStream( 
                         new FileOutputStream( f ),
                         4096 );
            
            doCloseWriter = true;
        }
        else
        {
            stream = new BufferedOutputStream( 
                         System.out,
                         4096 );
        }
        
        // get query
        String query = DEFAULT_QUERY;
        if ( line.hasOption( optionHolder.QUERY.getOpt() ) )
        {
            query = line.getOptionValue( 
                        optionHolder.QUERY.getOpt() );
        }
        
        // start export
        ExportWriter writer = new ExportWriter( stream, encoding, doCloseWriter );
        // The pool supplies both the infobit manager and the flush called after each rendered
        // infobit.
        InfobitPool pool = Import.createPool( config );
        InfobitManager infobitManager = pool.getInfobitManager();
        // The returned elements are ids; render casts each one to Serializable and loads the
        // infobit by it.
        Collection infobits = infobitManager.queryInfobitId( query );
        // Writes the XML prologue, so everything rendered below lands inside the single infobits
        // element.
        writer.start();
        // the templates escape names and values for XML through this tool
        Map parameters = Collections.singletonMap( "escape", new StringEscapeUtils() );
        // The three exporters are independent flags applied in declaration, snapshot, full order.
        // Each selected exporter walks the whole id collection again, so with two flags every
        // infobit is rendered twice. With no flag, the output is an empty infobits element.
        if ( line.hasOption( optionHolder.INFOBIT_DECLARATION.getOpt() ) )
        {
            render( new InfobitDeclarationRenderManager( infobitManager ), infobits, pool, writer, parameters );
        }
        if ( line.hasOption( optionHolder.SNAPSHOT.getOpt() ) )
        {
            render( new InfobitSnapshotRenderManager( infobitManager ), infobits, pool, writer, parameters );
        }
        if ( line.hasOption( optionHolder.FULL.getOpt() ) )
        {
            render( new InfobitFullRenderManager( infobitManager ), infobits, pool, writer, parameters );
        }
        // Writes the epilogue, flushes, and closes the stream only when it was opened on a file.
        writer.stop();
    }

    /**
     * Renders each infobit through the template that the render manager names.
     */
    static void render( final TemplatingRenderManager renderManager, Collection infobits,
                        InfobitPool pool, Writer writer, Map parameters )
        throws Exception
    {
        // The anonymous renderer returns no template for content and leaves the choice of template
        // for each infobit to the render manager.
        VelocityRenderer renderer = new VelocityRenderer()
        {
            public String getTemplateName( Content content )
            {
                return null;
            }

            public String getTemplateName( Infobit infobit )
            {
                return renderManager.getTemplateName( infobit );
            }
        };
        // The manager must be set and init called before the first render; init receives empty
        // Properties, so no settings are passed in.
        renderer.setManager( renderManager.getInfobitManager() );
        renderer.init( new Properties() );
        Iterator iter = infobits.iterator();
        while ( iter.hasNext() )
        {
            // Each id is loaded through the render manager's infobit manager and rendered straight
            // into the shared writer with the same escape parameter map.
            renderer.render( renderManager.getInfobitManager().loadInfobit( (Serializable)iter.next() ),
                             writer, parameters );
            // Flushing after each infobit keeps the session from holding every loaded object
            // until the export ends.
            pool.flush();
        }
    }
}
