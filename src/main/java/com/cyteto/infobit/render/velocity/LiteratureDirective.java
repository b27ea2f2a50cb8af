/*
 * Renders a popup link to a literature infobit. The argument is an infobit, or a name resolved
 * through the renderer. Its "name" attribute becomes the bracketed link text, and the infobit name
 * goes into both the href query and the onClick script call.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.Infobit;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.directive.InputBase;
import org.apache.velocity.runtime.parser.node.Node;

import webwork.view.velocity.URLBean;

/**
 * LiteratureDirective: render a popup link to a Literature infobit.
 *
 */
public class LiteratureDirective extends InputBase {
   public String getName() {
      return "literature";
   }

   public int getType() {
      return LINE;
   }
   
   /**
    * render a link to a Literature infobit
    *
    * @param context
    * @param writer
    * @param node
    * @return true if the link could be rendered
    * @throws IOException
    * @throws ResourceNotFoundException
    * @throws ParseErrorException
    * @throws MethodInvocationException
    */
   public boolean render(
      InternalContextAdapter context,
      Writer writer,
      Node node )
      throws IOException, ResourceNotFoundException, ParseErrorException,
      MethodInvocationException {

      // The renderer is only used when the argument is not already an Infobit.
      VelocityRenderer renderer = (VelocityRenderer) rsvc.getApplicationAttribute( VelocityRenderer.class.getName() );

      if ( node.jjtGetChild(0) == null) {
         rsvc.error("#literature() error :  null argument");
         return false;
      }
   
      Object value = node.jjtGetChild(0).value(context);
   
      if ( value == null ) {
         rsvc.error("#literature() error :  null argument");
         return false;
      }

      Infobit infobit = null;

      // Anything else is turned into a name with toString. A failed lookup logs an error and
      // writes nothing.
      if ( value instanceof Infobit ) {
         infobit = (Infobit)value;
      }
      else {
         infobit = renderer.getInfobit( value.toString());
         if (infobit == null) {
	    rsvc.error("infobit "+value.toString()+" could not be load by manager");
	    return false;
	 }

      }

      String infobitName = infobit.getName();
      Map attributesMap = infobit.getAttributeMap();
   
      // This may be null. escapeAttribute turns null into "", which gives the link text "[]".
      String nameAttr = (String) attributesMap.get( "name" );
      // if we exceed the max depth, bail.

      Object[]  templateStack = context.getTemplateNameStack();
      // Uses the depth limit of #parse, or 20 when unset. The check runs after the lookup, so a
      // failed lookup is reported first.
      if ( templateStack.length >= rsvc.getInt(RuntimeConstants.PARSE_DIRECTIVE_MAXDEPTH, 20)) {
         StringBuffer path = new StringBuffer();
         for( int i = 0; i < templateStack.length; ++i) {
            path.append( " > " + templateStack[i]);
         }
         rsvc.error("Max recursion depth reached (" + templateStack.length + ")"
            + " File stack:" + path);
         return false;
      }

      URLBean urlbean = (URLBean)context.get( "urlbean");
      // The plain page path is kept when the bean is absent or getURL fails.
      String url = "/_popup/literature.vm";

      if ( urlbean != null ) {
         try {
            urlbean.setPage( "/_popup/literature.vm" );
            url = urlbean.getURL();
         } catch (Exception ex) {
            rsvc.error( "cant get url !!!!!!!!!!!!!!!" );
         }
      }

      // Names are escaped for the attribute and the text; in the script string a backslash or
      // quote also gets a backslash first.
      String scriptName = infobitName.replaceAll( "[\\\\']", "\\\\$0" );
      // In the onClick value the name is backslash-escaped, then entity-escaped. The browser
      // decodes entities before running the script, so O'Neil becomes O\&#39;Neil here and the
      // script sees 'O\'Neil'.
      writer.write( "<a target=\"_blank\" href=\""+OptionalLinkDirective.escapeAttribute( url )+"?name="+OptionalLinkDirective.escapeAttribute( infobitName )+"\" onClick=\"openMedia('/_popup/literature.vm', '"+OptionalLinkDirective.escapeAttribute( scriptName )+"'); return false\" class=\"lit\">[" + OptionalLinkDirective.escapeAttribute( nameAttr ) + "]</a>" );

      // Returns true whenever the anchor was written.
      return true;
   }
}
