/*
 * Implements the one-line #filebinary directive. It writes the binary content of an Infobit's
 * actual version to a file in the output path of the OscarVelocityRenderer, then renders that file
 * name into the template. The steps run in order: check the renderer, the argument and the
 * manager, build the target name, confine it to the output directory, write the name, create the
 * file, open the content stream and copy the bytes. Argument problems are logged at debug level
 * and return false, as do later failures.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.PrimitiveContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

/** Directive that writes the binary content of an infobit to a file in the
*   renderer's output path and renders the file name
*/
public class FileBinaryDirective extends InputBase {

  private static final Log _log = LogFactory.getLog( 
    FileBinaryDirective.class );
  


  public String getName() {
    return "filebinary";
  }



  public int getType() {
    return LINE;
  }



  public boolean render( 
    InternalContextAdapter context, Writer writer, Node node )
    throws IOException, ResourceNotFoundException, ParseErrorException,
      MethodInvocationException {
    
    // This key differs from the VelocityRenderer key read by the other directives. It needs an
    // OscarVelocityRenderer registered under its own class name.
    OscarVelocityRenderer vr = (OscarVelocityRenderer) rsvc.getApplicationAttribute(
      OscarVelocityRenderer.class.getName() );
    if( vr == null ) {
      _log.debug( "#content() error:  no velocity renderer " +
        "configured" );
      return false;
    }
    
    Object contentParam = node.jjtGetChild(0).value( context );
    if( node.jjtGetChild(0) == null ) {
      _log.debug( "#content() error :  null argument" );
      return false;
    }
    // Unlike #content, this directive takes the Infobit itself rather than its PrimitiveContent.
    if( contentParam instanceof Infobit == false ) {
      _log.debug( "#content() error :  " + 
        "supplied argument is not infobit " + contentParam );      
      return false;
    }
      
    Object o = rsvc.getApplicationAttribute( InfobitManager.class.getName() );
    if( o instanceof InfobitManager ) {
      InfobitManager im = (InfobitManager) o;
      Infobit ib = (Infobit) contentParam;
      
      InputStream is = null;
      _log.debug( "infobit to render: " + ib.getName() );
      
      //content
      Content c = ib.getActualVersion().getContent();
      // The actual version's content must be BinaryContent, or this cast throws ClassCastException
      // out of render.
      BinaryContent bc = (BinaryContent) c;
      String mt = bc.getMimeType();
      String extension = "";
      // The extension comes from the MIME type prefix. For example, "image/jpeg" gives ".jpg",
      // "image/gif" gives ".gif", and "image/png" gives no extension.
      if( mt.startsWith( "image/j" ) ) {
          extension = ".jpg";
      }
      else if( mt.startsWith( "image/g" ) ) {
          extension = ".gif";
      }

      String outputPath = vr.getOutputPath();
      // The output path is joined to the name as a plain string, so it needs its own trailing
      // separator. For example, "out/" + "logo" + ".gif" gives "out/logo.gif".
      File target = new File( outputPath + ib.getName() + extension );
      // This check runs before the name is written or the file is created, so a rejected name
      // leaves no trace in either.
      if( !isInOutputDirectory( outputPath, target ) ) {
          _log.error( "file name of infobit leaves output path: " + 
            ib.getName() );
          return false;
      }

      //render file name
      writer.write( ib.getName() + extension );

      //write file
      FileOutputStream fis = new FileOutputStream( target );

      //read infobit stream and write to file
      try {
          is = im.getContent( (PrimitiveContent) c );
      }
      catch( InfobitException ex ) {
          _log.error( "infobit exception happened: ", ex );
          // Opening the FileOutputStream already created or truncated the file, so it stays behind
          // empty after this return.
          fis.close();
          return false;
      }
      catch( InfobitSecurityException ex ) {
          _log.error( "infobit security exception happened: ", ex );
          fis.close();
          return false;
      }
      
      if( is == null ) {
          _log.error( "no input stream to render" );
          fis.close();
          return false;
      }
      
      // The bytes are copied unchanged, so the buffer size only sets the chunk size. Each read
      // writes the bytes it gave, to the end of the stream; both streams are closed in any case.
      byte[] bufIn = new byte[57];
      
      int read = 0;
      try {
        while( (read=is.read(bufIn)) != -1 ) {
            fis.write( bufIn, 0, read );
        }
      }
      finally {
        is.close();
        fis.close();
      }
          
       return true;
    }
    
    ((RuntimeLogger)rsvc).error( "InfobitTemplateLoader : " +
      "unable to retrieve Infobit manager, wrong type" );        
    
    return false;
  }


  /**
   * The appended "x" turns the prefix into a file path, and that path's parent is the directory
   * the prefix names or ends in. For example, "out/" gives "out" and "out/img_" also gives "out".
   * A null prefix gives the current directory. Canonicalising both sides resolves ".." and
   * symbolic links, so an infobit named "../secret" resolves outside the base and gives false.
   */
  private static boolean isInOutputDirectory( String outputPath, File target )
    throws IOException {
    String prefix = outputPath == null ? "" : outputPath;
    File base = new File( prefix + "x" ).getAbsoluteFile().getParentFile()
      .getCanonicalFile();
    String basePath = base.getPath();
    // The trailing separator stops a sibling such as "out2" from passing as being inside "out".
    if( !basePath.endsWith( File.separator ) )
      basePath += File.separator;
    return target.getCanonicalPath().startsWith( basePath );
  }
  
}
