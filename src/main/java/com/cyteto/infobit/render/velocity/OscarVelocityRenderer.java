/*
 * Selects the Velocity templates used for file-based rendering. Binary and script content use
 * filebinary.vm and filescript.vm, while text and sequence share the templates of the servlet
 * renderer. The class also holds an output path for its callers. init registers the renderer in
 * the engine under its own class name before the superclass loads the Velocity properties and
 * initializes the engine.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.TextContent;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * renders infobits with file based templates
 */
public class OscarVelocityRenderer extends VelocityRenderer {
	
	private static Log _log = LogFactory.getLog(OscarVelocityRenderer.class);
	
	private static final String BINARY_TEMPLATE = "com/cyteto/infobit/render/velocity/filebinary.vm";
	
	private static final String SEQUENCE_TEMPLATE = "com/cyteto/infobit/render/velocity/sequence.vm";
	
	private static final String TEXT_TEMPLATE = "com/cyteto/infobit/render/velocity/text.vm";
	
	private static final String SCRIPT_TEMPLATE = "com/cyteto/infobit/render/velocity/filescript.vm";
	
	
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private String _path;
	
	/**
	 * maps content types to template names
	 */
	public String getTemplateName( Content content ) {
		// Checks run in this order and the first match wins; null or an unmatched class returns
		// null, which render then hands to mergeTemplate.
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
	
	public OscarVelocityRenderer(){
		super();
	}

	public String getOutputPath(){
		return _path;
	}
	
	public void setOutputPath(String path){
		_path=path;
	}
	
	 public void init(Properties properties){
	 	// Runs before super.init, which also stores this renderer under VelocityRenderer's name
	 	// and then initializes the engine.
	 	_engine.setApplicationAttribute(OscarVelocityRenderer.class.getName(), this);
	 	super.init(properties);
	 	
	 }
	
}
