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
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.parser.node.Node;

/**
  * Writes the primitive content of an infobit. useful for scripts.
  */
public class ContentDirective extends AbstractInfobitDirective implements RuntimeConstants
{

    /**
     * Shared by all instances; only exception details are logged here, while short messages go
     * through rsvc.error.
     */
    private static final Log _log = LogFactory.getLog( ContentDirective.class );


  /**
   * Velocity maps this name to the directive, so templates call it as #content( $x ).
   */
  public String getName()
  {
    return "content";
  }

  /**
   * LINE means the directive takes no body and needs no #end.
   */
  public int getType()
  {
    return LINE;
  }

  /**
   * Copies the bytes of one PrimitiveContent argument to the writer, or returns false after
   * logging when that cannot happen.
   */
  public boolean render( InternalContextAdapter context,
                         Writer writer, Node node )
      throws IOException, ResourceNotFoundException,
      ParseErrorException, MethodInvocationException
  {
      RenderManager renderManager = getRenderManager( context );
      // Without a render manager there is no InfobitManager to read the content from.
      if ( renderManager == null )
      {
          rsvc.error(
                  "#content() error: no  render manager " +
                          "configured " );
          return false;
      }

      // content directive has one and only node child which is the primitive content to render

      Object arg = node.jjtGetChild( 0 ).value( context );

      if ( node.jjtGetChild ( 0 ) == null )
      {
          rsvc.error( "#content() error :  null argument" );
          return false;
      }

      // A null argument also ends here, because instanceof is false for null.
      if ( !( arg instanceof PrimitiveContent )  )
      {
          rsvc.error( "#content() error :  supplied argument " +
                          "is not primitive infobit content" );
          return false;
      }
      InfobitManager manager = renderManager.getInfobitManager();

      InputStream is = null;

      // Both failure types end rendering with false, before anything is written.
      try
      {
        is = manager.getContent ( ( PrimitiveContent)arg );
      }
      catch ( InfobitException ex )
      {
          rsvc.error( "#content() error : unable to obtain stream from infobit" );
          _log.error ( "infobit exception happened: ", ex );
          return false;
      }
      catch ( InfobitSecurityException ex )
      {
          rsvc.error( "#content() error : unable to obtain stream from infobit" );
          _log.error ( "infobit security exception happened: ", ex );
          return false;
      }

      if ( is == null )
      {
          rsvc.error( "could not get stream to render content" );
          _log.error( "no input stream to render" );
          return false;
      }

      // now render contents of the stream (i.e. read it piece by piece and dump to writer using the configured input encoding, ISO-8859-1 by default)

      char [] buf = new char[1024];

      int chars = 0;

      // The reader decodes in the configured encoding and keeps a character that straddles two
      // reads whole. The loop runs to the end of the stream, however short each read is, and the
      // stream is closed in any case.
      try
      {
          Reader reader = new InputStreamReader( is, rsvc.getString( RuntimeConstants.INPUT_ENCODING, "ISO-8859-1" ) );
          while ( ( chars = reader.read( buf ) ) != -1 )
          {
              writer.write( buf, 0, chars );
          }
      }
      finally
      {
          is.close();
      }

      return true;
  }
}
