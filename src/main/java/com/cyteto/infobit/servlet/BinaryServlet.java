package com.cyteto.infobit.servlet;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * InfobitServlet, that renders Binary Infobits.
 * </p>
 * <p>
 * This one can be used to deliver the binary content of an Infobit. It does
 * deliver the plain content with some additional HTTP Header Information. No
 * transformation takes place.
 * </p>
 * 
 */
public class BinaryServlet extends HttpServlet {

   /**
    * servlet parameter of the pool name.
    * 
    */
   public final static String POOL_NAME = "poolName";

   /**
    * Logger.
    */
   private static Log _log = LogFactory.getLog( BinaryServlet.class );

   /**
    * our Infobit Pool.
    * 
    */
   InfobitPool _pool;

   /**
    * our Infobit Manager.
    * 
    */
   InfobitManager _manager;

   /**
    * the PoolName.
    * 
    */
   private String _poolName;

   public void init( ServletConfig config ) throws ServletException {
      super.init( config );

      // The literal equals POOL_NAME. Any failure is rethrown as ServletException, so the
      // container does not put the servlet into service.
      _poolName = config.getInitParameter( "poolName" );
      try {
         _log.debug( "******* loading infobit pool ***************" );
         _pool = InfobitConfiguration.getInstance().getPool( _poolName );
         _log.debug( "******* retriving infobit manager ***********" );
         _manager = _pool.getInfobitManager();
         _pool.flush();
      } catch ( Exception ex ) {
         _log.error( "exception while acquiring infobit pool: " + _poolName, ex );
         throw new ServletException( "exception while acquiring infobit pool: "
               + _poolName, ex );
      }
   }

   public void doGet( HttpServletRequest request,
         HttpServletResponse response )
         throws ServletException, IOException {
      doRequest( request, response );
   }

   public void doPost( HttpServletRequest request,
         HttpServletResponse response )
         throws ServletException, IOException {
      doRequest( request, response );
   }

   protected void doRequest( HttpServletRequest request,
         HttpServletResponse response )
         throws ServletException, IOException {

      // Under an include the request keeps the including page's path, so the included path info
      // from this attribute takes precedence.
      String pathInfo = (String) request
            .getAttribute( "javax.servlet.include.path_info" );
      if ( pathInfo == null ) {
         if ( _log.isDebugEnabled() ) {
            _log.debug( "handling original request" );
         }
         pathInfo = request.getPathInfo();
      }
      // Path info must be present and start with '/'. "/logo.png" names the infobit "logo.png".
      String infobitName = pathInfo.substring( 1 );
      if ( _log.isDebugEnabled() ) {
         _log.debug( "rendering binary infobit : " + infobitName );
      }
      try {
         Infobit ib = _manager.getInfobit( infobitName );
         if ( ib == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND,
                  "infobit " + escapeHtml( infobitName ) + " not found" );
            return;
         }
         Version v = ib.getActualVersion();
         if ( v != null ) {
            Content content = v.getContent();
            if ( content instanceof BinaryContent ) {
               BinaryContent binary = (BinaryContent) content;
               InputStream data = _manager.getContent( binary );
               // Drops any headers and buffered body set earlier. It must come before the content
               // type and length below, and it fails once the response is committed.
               response.reset();

               response.setContentType( binary.getMimeType() );
               // The buffer size can only be changed before any body is written.
               response.setBufferSize( 2048 );
               int contentLength = _manager.getContentLength( binary );
               if ( _log.isDebugEnabled() ) {
                  _log.debug( "serving " + contentLength + " bytes of content" );
               }
               response.setContentLength( contentLength );
               _log.debug( "commited after status: " + response.isCommitted() );

               OutputStream stream = response.getOutputStream();
               byte[] buffer = new byte[512];

               int bytesRead = 0;
               int totalBytes = 0;
               // read returns -1 at end of stream, and only the first bytesRead bytes of the
               // buffer are valid on each pass. The content stream is closed in any case.
               try {
                  while ( ( bytesRead = data.read( buffer ) ) > -1 ) {
                     stream.write( buffer, 0, bytesRead );
                     totalBytes += bytesRead;
                  }
               } finally {
                  data.close();
               }
               if ( _log.isDebugEnabled() ) {
                  _log.debug( "wrote content of " + totalBytes + " bytes" );
               }

               stream.flush();

               if ( _log.isDebugEnabled() ) {
                  _log.debug( "successfull. flushed and closed" );
               }

            } else {
               _log.error( "unexpected content: " + content.getClass().getName() );
               // The name comes from the request and is echoed into the error page, hence the
               // escaping.
               response.sendError( HttpServletResponse.SC_BAD_REQUEST,
                     "Infobit " + escapeHtml( infobitName ) + " does not have binary content" );
            }
         } else {
            _log.error( "infobit " + infobitName + " nas no actual version" );
            response.sendError( HttpServletResponse.SC_NO_CONTENT,
                  "infobit " + escapeHtml( infobitName ) + " has no actual version" );
         }
      } catch ( Exception ex ) {
         // An error status goes out while the response is not committed yet; after that the client
         // may already have a partial body.
         _log.error( "error occured while rendering infobit", ex );
         if ( !response.isCommitted() ) {
            response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                  "error occured while rendering infobit " + escapeHtml( infobitName ) );
         }
      }
   }

   /**
    * encodes the given text for use in an HTML page.
    * 
    * @param text
    *           the text to encode.
    * @return the encoded text.
    */
   private static String escapeHtml( String text ) {
      // Escapes the five HTML-special characters, so "<a href='x'>" becomes "&lt;a
      // href=&#39;x&#39;&gt;". Null text throws NullPointerException.
      StringBuffer sb = new StringBuffer( text.length() );
      for ( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         switch ( c ) {
         case '<':
            sb.append( "&lt;" );
            break;
         case '>':
            sb.append( "&gt;" );
            break;
         case '&':
            sb.append( "&amp;" );
            break;
         case '"':
            sb.append( "&quot;" );
            break;
         case '\'':
            sb.append( "&#39;" );
            break;
         default:
            sb.append( c );
         }
      }
      return sb.toString();
   }
}
