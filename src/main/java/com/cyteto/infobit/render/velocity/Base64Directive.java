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
import org.apache.velocity.runtime.RuntimeLogger;
import org.apache.velocity.runtime.directive.InputBase;
import org.apache.velocity.runtime.parser.node.Node;

/** Directive to render Infobit content
*/
public class Base64Directive extends InputBase {

  private static final Log _log = LogFactory.getLog( ContentDirective.class );


  public String getName() {
    return "base64";
  }


  public int getType() {
    return LINE;
  }


  /**
   * Looks up the PrimitiveContent argument's stream and writes it as chunked Base64. Every failure
   * is logged and returns false.
   */
  public boolean render( 
    InternalContextAdapter context, Writer writer, Node node )
    throws IOException, ResourceNotFoundException, ParseErrorException,
      MethodInvocationException {
    
    // The renderer is only checked for presence. Without it the directive renders nothing.
    VelocityRenderer vr = (VelocityRenderer) rsvc.getApplicationAttribute(
      VelocityRenderer.class.getName() );
    if( vr == null ) {
      ((RuntimeLogger)rsvc).error( "#content() error:  no velocity renderer " +
        "configured" );
      return false;
    }
    
    Object contentParam = node.jjtGetChild(0).value( context );
    if( node.jjtGetChild(0) == null ) {
      ((RuntimeLogger)rsvc).error( "#content() error :  null argument" );
      return false;
    }
    if( contentParam instanceof PrimitiveContent == false ) {
      ((RuntimeLogger)rsvc).error( "#content() error :  " + 
        "supplied argument is not infobit content" );      
      return false;
    }
      
    // The manager is stored under its class name. A missing value or one of another type falls
    // through to the final error.
    Object o = rsvc.getApplicationAttribute( InfobitManager.class.getName() );
    if( o instanceof InfobitManager ) {
      InfobitManager im = (InfobitManager) o;
      
      InputStream is = null;
      try {
        is = im.getContent( (PrimitiveContent) contentParam );
      }
      catch( InfobitException ex ) {
        ((RuntimeLogger)rsvc).error( "#content() error : " +
          "unable to obtain stream from infobit" );            
        _log.error( "infobit exception happened: ", ex );
        return false;
      }
      catch( InfobitSecurityException ex ) {
        ((RuntimeLogger)rsvc).error( "#content() error : " +
          "unable to obtain stream from infobit" );            
        _log.error( "infobit security exception happened: ", ex );
        return false;
      }
      
      // A null stream is treated as a failure and never read.
      if( is == null ) {
        ((RuntimeLogger)rsvc).error( "could not get stream to render content" );
        _log.error( "no input stream to render" );
        return false;
      }
      
      // 57 input bytes encode to exactly one 76 character chunked line
      byte[] bufIn = new byte[57];
      
      int read = 0;
      // Each full 57 byte block encodes to one 76 character line plus a CRLF, so 78 bytes are
      // written per block. A block is filled over as many reads as it takes; the loop ends at the
      // end of the stream, and the stream is closed in any case.
      try {
      while( (read=fill(is, bufIn)) == bufIn.length ) {
        byte[] bufEnc = Base64.encodeBase64Chunked( bufIn );
        if( _log.isDebugEnabled() )
          _log.debug( "encoded " + bufIn.length + " bytes into: " +
            bufEnc.length );
        writer.write( new String(bufEnc) );
      }
      // read is 0 to 56 here. Only the valid bytes are copied so padding
      // covers real data. For example, 10 bytes give 16 characters ending in "==".
      if( read > 0 ) {
        if( _log.isDebugEnabled() )
          _log.debug( "converting last " + read + "  bytes " );
        byte[] conv = new byte[read];
        System.arraycopy( bufIn, 0, conv, 0, read );
        byte[] bufEnc = Base64.encodeBase64Chunked( conv );
        if( _log.isDebugEnabled() )
          _log.debug( "converting last " + read + "  bytes into: " + 
            bufEnc.length );
        writer.write( new String(bufEnc) );
      }
      }
      finally {
        is.close();
      }
          
       return true;
    }
    
    ((RuntimeLogger)rsvc).error( "InfobitTemplateLoader : " +
      "unable to retrieve Infobit manager, wrong type" );        
    
    return false;
  }
  
  /**
   * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
   */
  private static int fill( InputStream is, byte[] buf ) throws IOException {
    int next = 0;
    for( int n = 0; next < buf.length && (n = is.read( buf, next, buf.length - next )) != -1; )
      next += n;
    return next;
  }
  
}
