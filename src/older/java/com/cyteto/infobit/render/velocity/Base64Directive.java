package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.PrimitiveContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * Velocity directive to render the content of an infobit Base64 encoded.
 */
public class Base64Directive extends AbstractInfobitDirective  {

    private final static Log _log = LogFactory.getLog( ContentDirective.class );
    
    /**
     * returns the name of the directive  
     */
    public String getName() {
        return "base64";
    }
    
    /**
     *  returns the type of this directive
     */
    public int getType() {
        return LINE;
    }

    public boolean render( InternalContextAdapter context,
	        Writer writer, Node node )
	    throws IOException,  ResourceNotFoundException, ParseErrorException,
        	MethodInvocationException {

        // Without a render manager in the context, the directive fails and writes nothing.
        RenderManager renderManager = getRenderManager( context );
        if ( renderManager == null ) {
            rsvc.error("#content() error: " 
                    + " render manager could be found");
            return false;
        }
        
        Object value = node.jjtGetChild(0).value(context);

        if ( node.jjtGetChild(0) == null )
        {
            rsvc.error("#content() error : "
                            + " null argument");
            return false;
        }    

        // Only primitive content can be streamed. A null value also fails this test.
        if ( ! ( value instanceof PrimitiveContent ) ){
            rsvc.error("#content() error : "
                    + " supplied argument is not infobit content");
            return false;
        }
        
        InfobitManager manager = renderManager.getInfobitManager();
        
        InputStream is = null;
        try {
            is = manager.getContent( (PrimitiveContent) value ); 
        }
        catch ( InfobitException ex ) {
            rsvc.error("#content() error : unable to obtain stream from infobit");
            _log.error( "infobit exception happened: ", ex );
            return false;
        }
        catch ( InfobitSecurityException ex ) {
            rsvc.error("#content() error : unable to obtain stream from infobit");
            _log.error( "infobit security exception happened: ", ex );
            return false;
        }

        // A null stream counts as a failure and nothing is written.
        if ( is == null ) {
            rsvc.error("could not get stream to render content");
            _log.error( "no input stream to render" );
            return false;
        }
        
        // convert the stream using the Base64 to the writer
        final byte[] bufIn = new byte[ 3 * 19 ];
        byte[] bufEnc;
        int n = 0;
        
        
        // Reads 57 bytes at a time, a multiple of 3, so each full block encodes without padding
        // into one 76-character line plus its line separator. A block is filled over as many reads
        // as it takes, and only one cut short by the end of the stream is the last block. The
        // stream is closed in any case.
        try {
        while ( ( n = fill( is, bufIn ) ) == bufIn.length ) {
            bufEnc = Base64.encodeBase64Chunked( bufIn );
            if ( _log.isDebugEnabled() )
                _log.debug( "encoded " + ( 3 * 19 ) + " bytes into: " + bufEnc.length );
            writer.write( new String( bufEnc ) );
        }
        
        // n is the count of the short final block. Only a positive count is encoded, padded as
        // needed, e.g. 10 bytes give 16 characters.
        if ( n > 0 ) {
            if ( _log.isDebugEnabled() )
                _log.debug( "converting last " + n + "  bytes " );
            
            // last block
            byte[] copy = new byte[n];
            // Copies only the bytes just read, so stale bytes from the previous block are not
            // encoded.
            System.arraycopy( bufIn, 0, copy, 0, n );
            bufEnc = Base64.encodeBase64Chunked( copy );
            if ( _log.isDebugEnabled() )
                _log.debug( "converting last " + n + "  bytes into: " + bufEnc.length );
            writer.write( new String( bufEnc ) );
        }
        }
        finally {
            is.close();
        }
        
        return true;
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
     */
    private static int fill( InputStream is, byte[] buf ) throws IOException {
        int next = 0;
        for ( int n = 0; next < buf.length && ( n = is.read( buf, next, buf.length - next ) ) != -1; )
            next += n;
        return next;
    }
}
