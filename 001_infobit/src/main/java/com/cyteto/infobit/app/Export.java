package com.cyteto.infobit.app;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.render.velocity.RenderManager;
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

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.nanocontainer.hibernate.SessionProvider;
import org.nanocontainer.util.ClasspathProperties;
import org.picocontainer.defaults.DefaultPicoContainer;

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
     * This encoding is used both to encode the output and as the encoding named in the XML
     * prologue.
     */
    public final static String DEFAULT_ENCODING = "ISO-8859-1";
    public final static String DEFAULT_CONFIG = "infobit.properties";
    public final static String DEFAULT_QUERY = "";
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
            // POSIX-style parsing. On a parse error the usage is printed and nothing is exported.
            line = parser.parse( options, args );

            if ( _log.isDebugEnabled() )
            {
                _log.debug( " parsed command line: " + line );
            }
        }
        catch ( ParseException ex )
        {
            System.err.println( 
                MessageTranslator.getString( "parse_failed" ) + ex.getMessage() );
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "export", options );
            return;
        }

        // display help
        if ( line.hasOption( optionHolder.HELP.getOpt() ) )
        {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "export", options );
            return;
        }

        // get encoding
        String encoding = DEFAULT_ENCODING;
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
        DefaultPicoContainer container = new DefaultPicoContainer();
        boolean doCloseWriter = false;
        OutputStream stream = null;
        // Without the output option the export goes to standard output.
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
    		
            // An existing file that cannot be written ends the run before the container starts, so
            // nothing is written. An existing writable file is truncated when FileOutputStream
            // opens it.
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
    			f.createNewFile();
    		}

            stream = new BufferedOutputStream( 
                         new FileOutputStream( f ),
                         4096 );
            
            // Only a file stream is closed when the writer stops, so standard output stays open.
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
        container.registerComponentInstance( 
            new ExportWriter( 
                stream,
                encoding,
                doCloseWriter ) );
        // The Velocity settings come from a fixed classpath resource. The infobit configuration
        // comes from the resource named by the config option, which defaults to
        // infobit.properties.
        container.registerComponentInstance( 
            new VelocityEngine( 
                new ClasspathProperties(
                    "com/cyteto/infobit/app/export/velocity.properties" ) ) );
        container.registerComponentInstance( 
            new ClasspathProperties( config ) );
        container.registerComponentImplementation( 
            com.cyteto.infobit.dao.InfobitConfiguration.class );
        container.registerComponentImplementation(
            org.nanocontainer.hibernate.LifecycleSessionProvider.class );
        container.registerComponentImplementation( 
            com.cyteto.infobit.security.DefaultSecurityProvider.class );
        container.registerComponentImplementation( 
            com.cyteto.infobit.app.export.InfobitDeclarationRenderManager.class );
        container.registerComponentImplementation( 
            com.cyteto.infobit.app.export.InfobitSnapshotRenderManager.class );
    	container.registerComponentImplementation( 
            com.cyteto.infobit.app.export.InfobitFullRenderManager.class );
        container.registerComponentImplementation( 
            com.cyteto.infobit.dao.InfobitDAO.class );
        // Starting the container starts the registered ExportWriter, which writes the XML
        // prologue. Everything rendered below therefore lands inside the single infobits element.
        container.start();

        InfobitManager infobitManager = (InfobitManager)container.getComponentInstanceOfType(
            com.cyteto.infobit.InfobitManager.class );
        // The ids are selected once and reused by every export kind chosen below.
        Collection infobits = infobitManager.selectInfobits( query ).listId();
        Writer writer = (Writer)container.getComponentInstanceOfType(
        java.io.Writer.class );
        SessionProvider sessionProvider = (SessionProvider)container.getComponentInstanceOfType(
            org.nanocontainer.hibernate.SessionProvider.class );
		VelocityRenderer renderer = null;
		
        // The three export kinds are independent. Giving more than one writes each kind's output
        // in turn, in this order, inside the same root element. Giving none writes only the
        // prologue and epilogue.
        if ( line.hasOption( optionHolder.INFOBIT_DECLARATION.getOpt() ) )
        {
            renderer 
                = new VelocityRenderer(
                      (VelocityEngine)
                          container.getComponentInstanceOfType(
                              VelocityEngine.class ),
                      (RenderManager)
                          container.getComponentInstanceOfType(
                              com.cyteto.infobit.app.export.InfobitDeclarationRenderManager.class ) );
    		Iterator iter = infobits.iterator();
    		while ( iter.hasNext() )
    		{
    			renderer.render( (Serializable)iter.next(), writer, Collections.EMPTY_MAP );
    			// Clearing the session after each infobit keeps it from holding every loaded
    			// object until the export ends.
    			sessionProvider.getSession().clear();
    		}
    	}
    	
        if ( line.hasOption( optionHolder.SNAPSHOT.getOpt() ) )
    	{
            renderer 
                = new VelocityRenderer(
                      (VelocityEngine)
                          container.getComponentInstanceOfType(
                              VelocityEngine.class ),
                      (RenderManager)
                          container.getComponentInstanceOfType(
                              com.cyteto.infobit.app.export.InfobitSnapshotRenderManager.class ) );
    		Iterator iter = infobits.iterator();
    		while ( iter.hasNext() )
    		{
    			renderer.render( (Serializable)iter.next(), writer, Collections.EMPTY_MAP );
    			// Same per-infobit session clearing as for declarations.
    			sessionProvider.getSession().clear();
    		}
    	}
    	
    	if ( line.hasOption( optionHolder.FULL.getOpt() ) )
    	{
            renderer 
                = new VelocityRenderer(
                      (VelocityEngine)
                          container.getComponentInstanceOfType(
                              VelocityEngine.class ),
                      (RenderManager)
                          container.getComponentInstanceOfType(
                              com.cyteto.infobit.app.export.InfobitFullRenderManager.class ) );
    		Iterator iter = infobits.iterator();
    		while ( iter.hasNext() )
    		{
    			renderer.render( (Serializable)iter.next(), writer, Collections.EMPTY_MAP );
    			// Same per-infobit session clearing as for declarations.
    			sessionProvider.getSession().clear();
    		}
    	}
        
    	// Stopping the container stops the ExportWriter. It writes the epilogue, flushes, and
    	// closes the stream only when it was opened on a file.
    	container.stop();
    }
}
