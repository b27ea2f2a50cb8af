/*
 * Selects the Velocity templates for web page rendering: text, script, sequence and binary content
 * each map to a classpath template, with binary.vm and script.vm as the web variants. It adds no
 * state of its own and relies on VelocityRenderer for context setup, engine initialization and
 * rendering.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.TextContent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * renders infobits into velocity web pages
 */
public class ServletVelocityRenderer extends VelocityRenderer {
	
	private static Log _log = LogFactory.getLog(ServletVelocityRenderer.class);
	
	private static final String BINARY_TEMPLATE = "com/cyteto/infobit/render/velocity/binary.vm";
	
	private static final String SEQUENCE_TEMPLATE = "com/cyteto/infobit/render/velocity/sequence.vm";
	
	private static final String TEXT_TEMPLATE = "com/cyteto/infobit/render/velocity/text.vm";
	
	private static final String SCRIPT_TEMPLATE = "com/cyteto/infobit/render/velocity/script.vm";
	
	/**
	 * maps content types to template names
	 */
	public String getTemplateName( Content content ) {
		
		// The first matching instanceof wins; null content, as for an infobit without an actual
		// version, returns null.
		if( content instanceof TextContent ) {
			
			return TEXT_TEMPLATE;
			
		} else if( content instanceof Script ) {
			
			return SCRIPT_TEMPLATE;
			
		} else if( content instanceof Sequence ) {
			
			return SEQUENCE_TEMPLATE;
			
		} else if( content instanceof BinaryContent){
			
			return BINARY_TEMPLATE;		
		}
		return null;
	}
	
	/**
	 * The superclass constructor creates the engine; init must still run before any render call.
	 */
	public ServletVelocityRenderer(){
	}
	
	
}
