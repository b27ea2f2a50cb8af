package com.cyteto.infobit.servlet;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.render.velocity.ServletVelocityRenderer;
import com.cyteto.infobit.util.FormatTool;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * InfobitServlet, that renders Infobits.
 * </p>
 * <p>
 * This one can be used to render the Infobit content.
 * </p>
 * <p>
 * Besides the request parameters, the following parameters are passed to the
 * renderer.
 * </p>
 * <table>
 * <tr>
 * <th>name</th>
 * <th>description</th>
 * </tr>
 * <tr>
 * <td>_infobit_binary_prefix</td>
 * <td>contains the prefix for binary infobits</td>
 * </tr>
 * <tr>
 * <td>_session_id</td>
 * <td>contains the current session ID.</td>
 * </tr>
 * <tr>
 * <td>formatter</td>
 * <td>an instance of FormatTool.</td>
 * </tr>
 * </table>
 * 
 * 
 * @see com.cyteto.infobit.util.FormatTool for information about the format
 *      tool.
 */
public class InfobitServlet extends HttpServlet {

   /**
    * servlet parameter for the content type.
    * 
    */
   public final static String CONTENT_TYPE = "default.contentType";

   /**
    * default content type.
    * 
    */
   public final static String DEFAULT_CONTENT_TYPE = "text/html";

   /**
    * the default output encoding.
    * 
    */
   public final static String DEFAULT_OUTPUT_ENCODING = "ISO-8859-1";

   /**
    * servlet parameter of the pool name.
    * 
    */
   public final static String POOL_NAME = "poolName";

   /**
    * servlet parameter for the binary prefix.
    * 
    */
   public final static String BINARY_PREFIX = "binaryPrefix";

   /**
    * name of the Context variable for the binary prefix.
    * 
    */
   public final static String BINARY_PREFIX_NAME = "_infobit_binary_prefix";

   /**
    * name of the Context variable for the session ID.
    * 
    */
   public final static String SESSION_NAME = "_session_id";

   /**
    * The formatter that can be used in Velocity Pages.
    */
   public final static String FORMAT_TOOL = "formatter";

   /**
    * Logger.
    */
   private static Log _log = LogFactory.getLog( InfobitServlet.class );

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
    * our Velocity renderer.
    * 
    */
   ServletVelocityRenderer _renderer;

   /**
    * the PoolName.
    * 
    */
   String _poolName;

   /**
    * the binary prefix.
    * 
    */
   String _binaryPrefix;

   /**
    * the format tool.
    * 
    */
   FormatTool _format = new FormatTool();

   /**
    * sets up and returns the context.
    * 
    * @param request
    *           the request.
    * @return a Map representing the context.
    */
   public Map setupContext( HttpServletRequest request ) {
      // A parameter with one value is stored as a String, one with several as a String[], so
      // templates must handle both forms.
      HashMap parameters = new HashMap();
      Map reqParams = request.getParameterMap();

      Iterator iter = reqParams.keySet().iterator();
      String key = null;
      String[] values = null;
      while ( iter.hasNext() ) {
         key = (String) iter.next();
         values = (String[]) reqParams.get( key );
         if ( values.length == 1 ) {
            parameters.put( key, values[0] );
            if ( _log.isDebugEnabled() ) {
               _log.debug( "passing single value param: " + key + "=" + values[0] );
            }
         } else {
            parameters.put( key, values );
            if ( _log.isDebugEnabled() ) {
               _log.debug( "passing single value array for: " + key );
            }
         }
      }

      // These entries are added after the request parameters, so the reserved names override any
      // parameter of the same name. With context path "/app" and prefix "/binary/" the value is
      // "/app/binary/".
      parameters.put( BINARY_PREFIX_NAME, request.getContextPath() + _binaryPrefix );
      // Creates a session if the request has none. That fails once the response is committed, so
      // this must run before the body is written.
      parameters.put( SESSION_NAME, request.getSession().getId() );
      parameters.put( FORMAT_TOOL, _format );

      return parameters;
   }

   public void init( ServletConfig config ) throws ServletException {
      super.init( config );

      _poolName = config.getInitParameter( POOL_NAME );
      _binaryPrefix = config.getInitParameter( BINARY_PREFIX );
      // The renderer gets the manager before init and is initialised with empty properties. Any
      // failure is rethrown as ServletException, so the servlet is not put into service.
      try {
         _log.debug( "******* loading infobit pool ***************" );
         _pool = InfobitConfiguration.getInstance().getPool( _poolName );
         _log.debug( "******* retriving infobit manager ***********" );
         _manager = _pool.getInfobitManager();
         _log.debug( "******* preparing velocity renderer ***********" );
         _renderer = new ServletVelocityRenderer();
         _renderer.setManager( _manager );
         _renderer.init( new Properties() );
         _log.debug( "************ renderer ready ************* " );
         _pool.flush();
      } catch ( Exception ex ) {
         _log.error( "exception while acquiring infobit pool: " + _poolName, ex );
         throw new ServletException( "exception while acquiring infobit pool: "
               + _poolName, ex );
      }
   }

   public void doGet( HttpServletRequest request, HttpServletResponse response )
         throws ServletException, IOException {
      doRequest( request, response );
   }

   public void doPost( HttpServletRequest request, HttpServletResponse response )
         throws ServletException, IOException {
      doRequest( request, response );
   }

   protected void doRequest( HttpServletRequest request, HttpServletResponse response )
         throws ServletException, IOException {

      String pathInfo = (String) request.getAttribute( "javax.servlet.include.path_info" );
      if ( pathInfo == null ) {
         // Set only for a direct request, because in an include the response headers belong to the
         // including page.
         response.setContentType( DEFAULT_CONTENT_TYPE );
         pathInfo = request.getPathInfo();
      }

      // Path info must be present and start with '/'. "/news" names the infobit "news".
      String infobitName = pathInfo.substring( 1 );
      if ( _log.isDebugEnabled() ) {
         _log.debug( "rendering infobit : " + infobitName );
      }

      // Built before the writer is obtained, so session creation happens before anything is
      // rendered.
      Map parameters = setupContext( request );

      try {
         Writer servletWriter = response.getWriter();
         _renderer.setReqRes( request, response );
         _renderer.render( infobitName, servletWriter, parameters );
         servletWriter.flush();
         // Under an include the writer belongs to the including page, which goes on writing.
         if ( request.getAttribute( "javax.servlet.include.path_info" ) == null ) {
            servletWriter.close();
         }
      } catch ( Exception ex ) {
         // Failures are only logged. The client gets whatever was rendered so far, with no error
         // status.
         _log.error( "error occured while rendering infobit", ex );
      }
   }
}
