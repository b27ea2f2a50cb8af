/*
 * Renders an internal link from a template. The argument is a link id, and the parent script's
 * "link"+id attribute supplies the target infobit name and anchor. The type of the infobit found
 * under the anchor name picks the label. An anchor to the default page is written, or nothing when
 * no name can be taken from that attribute.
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

public class LinkDirective extends InputBase {
   public String getName() {
      return "link";
   }

   public int getType() {
      return LINE;
   }

   /**
    * render an internal Link
    *
    * @param context
    * @param writer
    * @param node
    * @return true if the Link could be rendered
    * @throws IOException
    * @throws ResourceNotFoundException
    * @throws ParseErrorException
    * @throws MethodInvocationException
    */
   public boolean render(
         InternalContextAdapter context,
         Writer writer,
         Node node)
         throws IOException, ResourceNotFoundException, ParseErrorException,
         MethodInvocationException {

      VelocityRenderer renderer = (VelocityRenderer) rsvc.getApplicationAttribute( VelocityRenderer.class.getName() );

      if ( node.jjtGetChild(0) == null) {
         rsvc.error("#link() error :  null argument");
         return false;
      }

      Object value = node.jjtGetChild(0).value(context);

      if ( value == null ) {
         rsvc.error("#link() error :  null argument");
         return false;
      }

      // The argument must be a String; any other type makes this cast throw ClassCastException.
      String linkId = (String) value;

      // if we exceed the max depth, bail.
      Object[]  templateStack = context.getTemplateNameStack();

      // Uses the depth limit of #parse, or 20 when that setting is absent, and writes nothing once
      // the template stack reaches it.
      if ( templateStack.length >= rsvc.getInt(RuntimeConstants.PARSE_DIRECTIVE_MAXDEPTH, 20)) {
         StringBuffer path = new StringBuffer();

         for( int i = 0; i < templateStack.length; ++i) {
            path.append( " > " + templateStack[i]);
         }

         rsvc.error("Max recursion depth reached (" + templateStack.length + ")"
               + " File stack:" + path);

         return false;
      }

      // When the bean is absent or getURL fails, url stays "", so the href starts with "?name=".
      URLBean urlbean = (URLBean)context.get( "urlbean");
      String url = "";

      if ( urlbean != null )
      {
         try
         {
            urlbean.setPage( "/default.vm" );
            url = urlbean.getURL();
         }
         catch (Exception ex)
         {
            rsvc.error( "cant get url !!!!!" );
         }
      }


      // Without a parent script in the context, targetString stays "" and the anchor is not
      // written.
      Infobit parent = (Infobit)context.get( "parentscript" );

      String parentName = "";
      String targetString = "";
      String type = "";

      if( parent != null)
      {
	parentName = parent.getName();
	Map attributeMap = parent.getAttributeMap();      
	// For id "7" this reads the attribute "link7", which may be null.
	targetString = (String)attributeMap.get( "link"+linkId);
      }

      String nameAttr = "";
      String infobitName = "";
      String ankerName = "";
  
      // target is stored as a 10 character infobit name, a separator and the anchor name
      if ( targetString != null && targetString.length()>20) {
	 // Index 10 is skipped as the separator. A 21-character value gives a 10-character name and a
	 // 10-character anchor. Shorter values leave both empty.
	 ankerName = targetString.substring( 11);
	 infobitName = targetString.substring( 0,10);
      }

      // The lookup uses the anchor part. A null result leaves type "".
      Infobit targetInfobit = renderer.getInfobit( ankerName );
      if ( targetInfobit != null)
      {
	Map attr = targetInfobit.getAttributeMap();
	type = (String) attr.get( "type" );
	if ( type == null )
	{
	  type = "";
	}
      }

      // The label depends on the target's type. Any other type leaves an empty label, so the
      // anchor has no visible text.
      if( type.equals( "picture") | type.equals( "picturebundle"))
      {
  	nameAttr = " Bild ";
      }
      else if( type.equals( "animation") | type.equals( "animationbundle"))
      {
  	nameAttr = " Animation ";
      }
      else if( type.equals( "text") )
      {
  	nameAttr = " Abschnitt ";
      }
      else if (type.equals( "video") | type.equals( "videobundle"))
      {
  	nameAttr = " Video ";
      }

      if( infobitName != null && infobitName.length() > 0 ) { 
         // The stored names are escaped, so that no quote or markup in them leaves the attribute.
         writer.write( "<a href=\"" + OptionalLinkDirective.escapeAttribute( url ) + "?name=" + OptionalLinkDirective.escapeAttribute( infobitName ) + "#" + OptionalLinkDirective.escapeAttribute( ankerName ) + "\">"+nameAttr+"</a>" );
      } else {
         writer.write( "" ); //target wurde nicht gefunden
      }

      // Returns true even when nothing was written.
      return true;
   }
}
