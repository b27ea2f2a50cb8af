/*
 * Serves the text of infobits to Velocity as template resources, looked up by name. init must run
 * first: it takes the InfobitManager and the VelocityRenderer that were stored as Velocity
 * application attributes under their class names. getResourceStream then asks the renderer for the
 * infobit and its content, and reads the stream through the renderer's manager. Every miss or
 * failure ends in a ResourceNotFoundException.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Template;
import com.cyteto.infobit.data.TextContent;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * InfobitTemplateLoader:
 * a template loader to load Infobit texts by name through the velocity renderer
 *
 */
public class InfobitTemplateLoader extends ResourceLoader {
    
   /** logger */
   private static Log _log = LogFactory.getLog( InfobitTemplateLoader.class );

   InfobitManager _manager = null;
   VelocityRenderer _renderer = null;


   /**
    * Only TextContent and Template contents are streamed. An infobit that is missing, has no
    * content or has content of another type falls through to the final exception.
    */
   public synchronized InputStream getResourceStream( final String name )
      throws ResourceNotFoundException {

      if ( name == null || name.length() == 0 ) {
          throw new ResourceNotFoundException("No infobit template name provided");
      }

      try {
         if ( _log.isDebugEnabled() )
         {
           _log.debug("retrieving " + name );
         }

         Infobit ibit = _renderer.getInfobit( name );
	 if( ibit != null ) {
            Content content = _renderer.getInfobitContent( ibit );
            if( content != null && ( content instanceof TextContent || content instanceof Template ) ) {
	       return _renderer.getManager().getContent( (PrimitiveContent)content );
            }
	 }
      }
      catch( Exception ex ) {
         _log.error( "exception occured while loading infobit template:", ex );
         // Any failure reaches Velocity as a ResourceNotFoundException carrying the original
         // message, including the one raised when init could not find a renderer.
         throw new ResourceNotFoundException( ex.getMessage() );
      }

      throw new ResourceNotFoundException( "no content for: "+name );
   }

   /**
    * Never reports a change, so a template Velocity has already loaded is not read again from the
    * infobit.
    */
   public boolean isSourceModified(Resource resource) {
      return false;
   }

   public long getLastModified(Resource resource) {
      return 0;
   }

   public void init( ExtendedProperties configuration ) {
     rsvc.info( "InfobitTemplateLoader : initialization starting.");
	  
     Object obj = rsvc.getApplicationAttribute( InfobitManager.class.getName() );
     if( obj instanceof InfobitManager ) {
        _manager = (InfobitManager) obj;
     }
     else
     {
        rsvc.error( "InfobitTemplateLoader : unable to retrieve Infobit manager");
     }

     obj = rsvc.getApplicationAttribute( VelocityRenderer.class.getName() );
     if( obj instanceof VelocityRenderer ) {
        _renderer = (VelocityRenderer) obj;
     }
     else
     {
        rsvc.error( "InfobitTemplateLoader : unable to retrieve velocity renderer");
     }

     rsvc.info( "InfobitTemplateLoader : initialization complete.");
   }
}
