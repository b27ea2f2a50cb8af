package com.cyteto.infobit.app;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitPool;

/**
 * An app for importing data.
 *
 * Commandline:
 *
 * usage: import command line options
 *  -acl      The acl that every imported infobit is put under.
 *  -config   Configuration properties file (if unset, infobit.properties in the CLASSPATH will be used)
 *  -help     Print this help message.
 *  -input    An xml file to be imported (if unset, input will be read from stdin)
 *  -keep     If set, existing infobits will be preserved. By default they will be summarily nuked.
 */
public class Import {

    /**
     * The default configuration properties file.
     */
    public static final String DEFAULT_CONFIG = "infobit.properties";

    private static Log _log = LogFactory.getLog( Import.class );

    private Import() {
    } // private constructor: prohibit instantiation


    public static void main( final String[] args )
    throws Exception {

        Options options = new Options();
        OptionHolder optionHolder = new OptionHolder();

        options.addOption( optionHolder.INPUT );
        options.addOption( optionHolder.HELP );
        options.addOption( optionHolder.ACL );
        options.addOption( optionHolder.KEEP );
        options.addOption( optionHolder.CONFIG );

        // Stays empty unless an input file or directory is given.
        String path = "";

        CommandLine line = null;

        try {

            PosixParser parser = new PosixParser();
            line = parser.parse( options, args );

            if( _log.isDebugEnabled() ) {
                _log.debug( " parsed command line: " + line );
            }

        } catch( ParseException e ) {

            System.err.println( MessageTranslator.getString( "parse_failed" ) + e.getMessage() );

            HelpFormatter formatter = new HelpFormatter();

            formatter.printHelp( "import", options );

            return;

        }

        // Help is handled before any component is registered, so asking for help never touches the
        // configuration or the session provider.
        if ( line.hasOption( optionHolder.HELP.getOpt() ) ) {

            HelpFormatter formatter = new HelpFormatter();

            formatter.printHelp( "import", options );

            return;
        }

        // The name is looked up on the classpath, so a -config value must be reachable there, not
        // only as a file path. Its keys are those of a pool in infobit-config.xml.
        String config = DEFAULT_CONFIG;
        if ( line.hasOption( optionHolder.CONFIG.getOpt() ) ) {
            config = line.getOptionValue( optionHolder.CONFIG.getOpt() );
        }
        InfobitPool pool = createPool( config );

        ImportHandler handler = new ImportHandler( pool );
        // Without -keep, existing infobits are removed during the import.
        handler.setKeepInfobits( line.hasOption( optionHolder.KEEP.getOpt() ) );
        if ( line.hasOption( optionHolder.ACL.getOpt() ) ) {
            // every imported infobit is put under this one acl
            handler.setUseAcl( true );
            handler.setAclName( line.getOptionValue( optionHolder.ACL.getOpt() ) );
        }

        File inputFile = null;
        InputStream source = null;

        if ( line.hasOption( optionHolder.INPUT.getOpt() ) ) {

            inputFile = new File( line.getOptionValue( optionHolder.INPUT.getOpt() ) );

        }

        if ( inputFile != null ) {

            if ( inputFile.isDirectory() ) {

                if ( _log.isDebugEnabled() ) {
                    _log.debug( "loading from directory: " + inputFile );
                }

                path = inputFile.getPath();

                handler.setPath( path );

                File[] files = inputFile.listFiles(
                        new FileFilter() {
                            public boolean accept( File file ) {
                                String ext = null;
                                String s = file.getName();
                                int i = s.lastIndexOf( '.' );

                                // A dot at index 0 or as the last character yields no extension,
                                // so ".xml" and "data." are skipped while "a.XML" is accepted,
                                // because the extension is lowercased before comparing.
                                if ( i > 0 &&  i < s.length() - 1 ) {
                                    ext = s.substring( i + 1 ).toLowerCase();
                                }

                                if ( ext != null && ext.equals( "xml" ) ) {
                                    return true;
                                } else {
                                    return false;
                                }

                            }
                        });

                // Files are parsed in whatever order listFiles returns, and the order is not
                // guaranteed.
                int length = files.length;

                for( int i = 0; i < length; i++ ) {

                    File fn = files[i];

                    if ( _log.isDebugEnabled() ) {
                        // The counter is zero-based, so a directory of three files logs "0 of 3"
                        // through "2 of 3".
                        _log.debug( "parsing " + i + " of " + length + " file: " + fn.getPath() );
                    }

                    try {

                        source = new FileInputStream( fn );

                    } catch( Exception e ) {

                        _log.error( "could not open input stream: " + inputFile, e );

                        // One unopenable file stops the whole run, and files parsed earlier in the
                        // loop stay imported.
                        return;
                    }

                    // parseStream rethrows any parse failure as a RuntimeException, which also
                    // ends the loop and skips the remaining files. Each file is closed once parsed.
                    try {
                        parseStream( source, handler );
                    } finally {
                        source.close();
                    }
                }

                // The directory branch parses each file inside the loop and must return here;
                // otherwise the last opened stream would be parsed a second time by the call at
                // the end of main.
                return;

            } else {

                // For a bare file name such as "data.xml", getParent returns null, and the handler
                // receives a null path.
                path = inputFile.getParent();

                handler.setPath( path );

                if ( _log.isDebugEnabled() ) {
                    _log.debug( "loading from file: " + inputFile );
                }

                if ( !inputFile.canRead() ) {
                    _log.error( "unable to read from file: " + inputFile );
                    return;
                }

                try {

                    source = new FileInputStream( inputFile );

                } catch( Exception e ) {

                    _log.error( "could not open input stream: " + inputFile, e );

                    return;
                }

            }

        } else {

            // With no -input, setPath is never called on the handler.
            source = System.in;

        }

        parseStream( source, handler );

    }

    /**
     * Builds a pool from a classpath properties resource with the keys of a pool in
     * infobit-config.xml.
     */
    public static InfobitPool createPool( String config ) throws IOException, InfobitException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream( config );
        if ( in == null ) {
            throw new IOException( "configuration not found on the classpath: " + config );
        }
        Properties properties = new Properties();
        properties.load( in );
        in.close();
        InfobitPool pool = new InfobitPool();
        pool.init( properties );
        return pool;
    }

    /**
     * Any Throwable, including errors, is logged and then rethrown wrapped in a RuntimeException,
     * so callers see one unchecked exception type.
     */
    static void parseStream( InputStream source, ImportHandler handler ) {

        try {

            if ( _log.isDebugEnabled() ) {
                _log.debug( "starting xml parsing" );
            }

            SAXParserFactory factory  = SAXParserFactory.newInstance();

            // do not resolve external entities or external DTDs
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

            SAXParser saxParser = factory.newSAXParser();

            saxParser.parse( source, handler );

        } catch( Throwable t ) {

            _log.error( "failed to parse incoming data", t );

            throw new RuntimeException( t );
        }

    }

}
