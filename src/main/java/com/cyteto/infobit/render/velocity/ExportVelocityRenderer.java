/*
 * Renders every infobit and every content with the same export template, whatever their type. Its
 * init puts the renderer on the engine as an application attribute under the VelocityRenderer
 * class name before the superclass initialises. The directives in this package read that
 * attribute.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Renderer that renders infobits with the export template
*/
public class ExportVelocityRenderer extends VelocityRenderer {
  
  
  private static Log _log = LogFactory.getLog( 
    ExportVelocityRenderer.class );

  private static HashMap _contentClassMap = new HashMap();
  
  private static final String TEMPLATE = 
      "com/cyteto/infobit/render/velocity/export.vm";

  private static URL _exportURL 
      = ClasspathUtil.getResourceURL( 
      "com/cyteto/infobit/render/velocity/export.vm" );

  /***************************************************************************
  *  Templates
  ***************************************************************************/


  public String getTemplateName( Content content ) {
    // No dispatch on content type happens here, so all content goes through one template.
    return TEMPLATE;
  }


  public String getTemplateName( Infobit infobit ) {
    return TEMPLATE;
  }


  /***************************************************************************
  *  Init
  ***************************************************************************/
  

  public void init( Properties properties ) {
    //register this renderer with the engine before initializing it
    _engine.setApplicationAttribute( 
      VelocityRenderer.class.getName(), this );
    super.init( properties );
  }
  
}
