/*
 * Renders an infobit inline as a Velocity line directive named "infobit". It takes the infobit
 * from the directive's arguments and gets its template text from the RenderManager stored in the
 * context. It parses that text as a template and renders it into the same writer, inside a wrapped
 * context that the RenderManager fills. The directive returns false and writes nothing when the
 * inherited depth check fails, no infobit is found, no stream is available or the parse yields no
 * tree.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.Infobit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.Node;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public class InfobitDirective extends AbstractInfobitDirective
{

  /**
   * Return name of this directive.
   */
  public String getName()
  {
    return "infobit";
  }

  /**
   * Return type of this directive.
   */
  public int getType()
  {
    return LINE;
  }


  public boolean render( InternalContextAdapter context,
                         Writer writer, Node node )
      throws IOException, ResourceNotFoundException,
      ParseErrorException, MethodInvocationException
  {
      RenderManager renderManager = getRenderManager( context );

      // The depth check runs before any lookup, so nesting past the limit stops here with no
      // stream opened.
      if ( !checkMaximumDepth( context ) )
      {
          return false;
      }

      SimpleNode nodeTree = null;

      Infobit infobit = retrieveInfobit( context, node );

      if ( infobit == null )
      {
          return false;
      }

      // The concrete RenderManager decides which template text stands for the infobit; null means
      // there is nothing to render, as ServletRenderManager returns for an infobit without
      // content.
      InputStream is = renderManager.getContentStream( infobit );

      if ( is == null )
      {
        return false;
      }
      try
      {
          // convert the parser's ParseException into a ParseErrorException
          nodeTree = rsvc.parse( new InputStreamReader ( is ), infobit.getName() );
      }
      catch ( ParseException pex )
      {
          // render may only throw the declared Velocity exceptions, so the parser's checked
          // exception is rethrown as ParseErrorException carrying the same message.
          throw new ParseErrorException( pex.getMessage() );
      }
      finally
      {
          // the parse has read the whole stream; closing it closes the reader's source too
          is.close();
      }

      if ( nodeTree != null )
      {
          // setupContext below writes into this wrapped context ica, not into the caller's context
          // directly.
          InternalContextAdapter ica = wrapContext( context );

          // The template name on the stack becomes the infobit's name while it renders; the
          // finally block pops it even if rendering throws, keeping pushes and pops paired.
          ica.pushCurrentTemplateName( infobit.getName() );

          renderManager.setupContext( ica, infobit );

          try
          {
              try
              {
                  nodeTree.init( ica, rsvc );
              }
              catch( Exception e )
              {
                    // Init failures are only logged, and rendering of the tree still goes ahead.
                    rsvc.error(  "infobit directive: init exception for tag = " + infobit.getName()
                            + " : " + e );
              }

              nodeTree.render( ica, writer );
          }
          finally
          {
              ica.popCurrentTemplateName();
          }

          return true;
      }
      else
      {
          return false;
      }
  }
}
