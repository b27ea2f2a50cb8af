/*
 * Implements the one-line #content directive, which copies the text of a PrimitiveContent argument
 * into the template output. It needs two application attributes on the Velocity runtime: a
 * VelocityRenderer under that class's name and an InfobitManager under its class name. The manager
 * opens the content's byte stream, which is decoded and written straight to the template writer.
 * Every failure is logged to the Velocity runtime log and returns false.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.PrimitiveContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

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
public class ContentDirective extends InputBase {

  private static final Log _log = LogFactory.getLog( ContentDirective.class );


  public String getName() {
    // Templates call this directive as #content(...).
    return "content";
  }


  public int getType() {
    // LINE makes this a one-line directive with no body and no #end.
    return LINE;
  }


  public boolean render( 
    InternalContextAdapter context, Writer writer, Node node )
    throws IOException, ResourceNotFoundException, ParseErrorException,
      MethodInvocationException {
    
    // The renderer is only checked for presence and is not used further here. A renderer such as
    // ExportVelocityRenderer registers itself in its init.
    VelocityRenderer vr = (VelocityRenderer) rsvc.getApplicationAttribute(
      VelocityRenderer.class.getName() );
    if( vr == null ) {
      ((RuntimeLogger)rsvc).error( "#content() error:  no velocity renderer " +
        "configured" );
      return false;
    }
    
    // The first argument is evaluated against the current context, and any further arguments are
    // ignored.
    Object contentParam = node.jjtGetChild(0).value( context );
    if( node.jjtGetChild(0) == null ) {
      ((RuntimeLogger)rsvc).error( "#content() error :  null argument" );
      return false;
    }
    if( contentParam instanceof PrimitiveContent == false ) {
      ((RuntimeLogger)rsvc).error( "#content() error :  " + 
        "supplied argument is not primitive infobit content" );      
      return false;
    }
      
    // A missing or wrongly typed manager attribute skips this block and ends in the error below.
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
      
      if( is == null ) {
        ((RuntimeLogger)rsvc).error( "could not get stream to render content" );
        _log.error( "no input stream to render" );
        return false;
      }
      
      // The buffer size only sets how many characters each write carries, so the output is the
      // same for any size.
      char[] bufIn = new char[1024];
      
      int read = 0;
      // Bytes become characters through the platform default charset; the reader decodes a
      // character that straddles two buffers whole. The loop runs to the end of the stream, however
      // short each read is, and the stream is closed in any case.
      try {
        Reader reader = new InputStreamReader( is );
        while( (read=reader.read(bufIn)) != -1 )
          writer.write( bufIn, 0, read );
      }
      finally {
        is.close();
      }
      // Returning true tells Velocity the directive rendered.
      return true;
    }
    
    ((RuntimeLogger)rsvc).error( "InfobitTemplateLoader : " +
      "unable to retrieve Infobit manager, wrong type" );        
    
    return false;
  }
  
}
