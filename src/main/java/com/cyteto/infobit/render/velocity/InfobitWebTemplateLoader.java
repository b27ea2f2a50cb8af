/*
 * Serves the text of infobits to Velocity as template resources, read from the manager of one
 * infobit pool chosen in the loader configuration. init must run first: it reads the "pool"
 * property, looks that pool up in the InfobitConfiguration singleton and keeps its InfobitManager.
 * getResourceStream looks the infobit up by name, takes the content of its actual version and
 * streams it through the same manager. Every miss or failure ends in a ResourceNotFoundException.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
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
 * InfobitWebTemplateLoader:
 * a template loader to load Infobit texts by name from the manager of a configured infobit pool
 *
 */
public class InfobitWebTemplateLoader extends ResourceLoader {
    
   /** logger */
   private static Log _log = LogFactory.getLog( InfobitWebTemplateLoader.class );

   InfobitManager _manager = null;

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

         Infobit ibit = _manager.getInfobit( name );
	 // An infobit without an actual version is treated like a missing one. Only TextContent and
	 // Template contents are returned, and anything else reaches the final exception.
	 if( ibit != null && ibit.getActualVersion() != null ) {
            Content content = ibit.getActualVersion().getContent();
            if( content != null && ( content instanceof TextContent || content instanceof Template ) ) {
	       return _manager.getContent( (PrimitiveContent)content );
            }
	 }
      }
      catch( Exception ex ) {
         _log.error( "exception occured while loading infobit template:", ex );
         throw new ResourceNotFoundException( ex.getMessage() );
      }

      throw new ResourceNotFoundException( "no content for: "+name );
   }

   /**
    * Always reports a change, so whenever Velocity checks a cached template it loads it again and
    * edits to the infobit show up.
    */
   public boolean isSourceModified(Resource resource) {
      return true;
   }

   public long getLastModified(Resource resource) {
      return 0;
   }

   public void init( ExtendedProperties configuration ) {
     rsvc.info( "InfobitWebTemplateLoader : initialization starting.");

     String pool = configuration.getString( "pool" );
	  
     rsvc.info( "using infobit pool: "+pool );

     InfobitPool ipool = InfobitConfiguration.getInstance().getPool( pool );
     _manager = ipool.getInfobitManager();

     rsvc.info( "InfobitWebTemplateLoader : initialization complete.");
   }
}
