package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.render.InfobitRenderer;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

import webwork.view.velocity.URLBean;

/**
 * renderer  to render infobits with velocity
 */
public abstract class VelocityRenderer implements InfobitRenderer {
	
	private static Log _log = LogFactory.getLog(VelocityRenderer.class);
	
	/** 
	 * classpath location of the velocity properties
	 */
	public static final String PROPERTY_NAME = "com/cyteto/infobit/render/velocity/velocity.properties";
	
	/**
	 * Must be set before init, because init copies the current value into an engine attribute. A
	 * later setManager does not update that attribute.
	 */
	InfobitManager _manager;
	
	public InfobitManager getManager() {
		return _manager;
	}
	
	/**
	 * gets the template name to render a content of this type
	 */
	public String getTemplateName( Infobit ibit ) {
		// Returns null when loading the content throws. It also returns null when the content type
		// has no template.
		try{
			Content content = getInfobitContent( ibit );
			if(_log.isDebugEnabled())
				_log.debug("loaded content for "+ibit.getName()+": "+content);
		
			return getTemplateName( content );
		}catch(Exception ex){
			_log.error("unable to fetch content object for infobit: "+ibit.getName(), ex);
		}
		
		return null;
	}
	
	public abstract String getTemplateName( Content content );
	
	public void setManager(InfobitManager manager) {
		_manager=manager;
	}
	
	/**
	 * Fills the keys infobit, content, version, urlbean and parentscript, plus one key per script
	 * link. Any exception is logged and the partly filled context is kept.
	 */
	public void setupContext( Context context, Infobit ibit ) {
		
		try{
			if(_log.isDebugEnabled())
				_log.debug("setup context for infobit rendering: "+ibit.getName());
			
			Content content = getInfobitContent( ibit );
	
			//simply register content under key 'content'
			context.put( "infobit", ibit );
		
			if(content!=null){
				context.put( "content", content );
				context.put( "version", content.getVersion());
			}

			// Uses the request and response from the last setReqRes call. Renderers outside a
			// servlet have none, and URLBean cannot take a null request.
			if(_req!=null){
				URLBean urlbean = new URLBean();
				urlbean.setRequest(_req);
				urlbean.setResponse(_res);	
				context.put("urlbean", urlbean);
			}
			
			// Null content fails instanceof, so no links or parentscript are added.
			if(content instanceof Script){
					//put links into context
					Script script = (Script)content;
					script.getLinks();
					context.put( "parentscript", ibit );
					Iterator iter = script.getLinks().keySet().iterator();
					while(iter.hasNext()){
						String key = (String)iter.next();
						Infobit link = (Infobit)script.getLinks().get(key);
						// Link names become context keys, so a link named "content" or "infobit"
						// replaces that entry.
						context.put(key, link);
						if(_log.isDebugEnabled())
							_log.debug("passing link name:  "+key+" value: "+link.getName());
					}
			}
			
			
		}catch(Exception ex){
			_log.error("exception occured while acquiring infobit params: "+ibit.getName(), ex);
		}


	}
	
	private HttpServletRequest _req;
	private HttpServletResponse _res;
	
	VelocityEngine _engine=null;
	
	public void setReqRes(HttpServletRequest req, HttpServletResponse res){
		_req=req;
		_res=res;
	}
	
	/**
	 * renders an infobit by name through the entry point template
	 */
	public void render(String name, Writer writer, Map parameters) throws Exception {
	
		VelocityContext vc = new VelocityContext();
		// Parameters are put after this, so a parameter named "_name_" replaces it.
		vc.put("_name_", name);
		fillContext(vc,parameters);
		vc.put( RenderManager.CONTEXT_KEY, getRenderManager() );
		// the entry point template renders the infobit through the template of its content
		Infobit ibit = getInfobit( name );
		if( ibit != null ) {
			setupContext( vc, ibit );
			vc.put( "_template_", getTemplateName( ibit ) );
		}
		if(_log.isDebugEnabled())
			_log.debug("rendering infobit: "+name);
		try{
			_engine.mergeTemplate( "com/cyteto/infobit/render/velocity/entrypoint.vm", vc, writer );
		}catch(Exception ex){
			_log.error("exception while rendering infobit: "+name, ex);
			// Logged here and rethrown to the caller.
			throw ex;
		}
	}
	
	/**
	 * renderer directly renders infobit
	 */
	public void render(Infobit infobit, Writer writer, Map parameters) throws Exception {
		VelocityContext vc = new VelocityContext();
		// Parameters go in first, so keys set by setupContext override parameters with the same
		// name.
		fillContext(vc,parameters);
		vc.put( RenderManager.CONTEXT_KEY, getRenderManager() );
		setupContext( vc, infobit );
		try{
			_engine.mergeTemplate( getTemplateName( infobit ), vc, writer );
		}catch(Exception ex){
			_log.error("exception while rendering infobit: "+infobit.getName(), ex);
			throw ex;
		}
		
	}
	
	
	/**
	 * render manager of the #infobit directive: an infobit is rendered through this renderer's
	 * template of its content
	 */
	RenderManager getRenderManager() {
		return new TemplatingRenderManager( getManager() ) {
			public String getTemplateName( Infobit infobit ) {
				return VelocityRenderer.this.getTemplateName( infobit );
			}
		};
	}
	
	public VelocityRenderer(){
		_engine=new VelocityEngine();
	}
	
	public void init(Properties properties){
		
		Properties vp = new Properties();
	 
		// Attributes are set before engine.init so directives can read them while rendering.
		_engine.setApplicationAttribute(InfobitManager.class.getName(), _manager);
	 		_engine.setApplicationAttribute(VelocityRenderer.class.getName(), this);
	 
	 	
	 	try {
	 		// A failure to load or initialise is only logged, not rethrown.
	 		vp.load(ClasspathUtil.getResourceURL(PROPERTY_NAME).openStream());
	 		_engine.init(vp);
	 	} catch( Exception ex ) {
	 		_log.error("unable to init velocity  with properties"+PROPERTY_NAME, ex);
	 	}
	}
	
	/**
	 * Used by OptionalLinkDirective. Returns null on any exception as well as when the manager
	 * finds nothing.
	 */
	Infobit getInfobit( String name ) {
		try{
			Infobit ibit= getManager().getInfobit( name );
			if(_log.isDebugEnabled())
				_log.debug("found infobit for name: "+name+" / "+ibit);	
			
			return ibit;
		}catch(Exception ex){
			_log.error("could not load infobit: "+name, ex);
		}
		
		return null;
	}
	
	Content getInfobitContent( Infobit ibit ) throws InfobitException, InfobitSecurityException {
		
		// With no actual version the content is null, and setupContext then omits content and
		// version.
		if(ibit.getActualVersion()!=null){
			return ibit.getActualVersion().getContent();
		}else{
		
			return null;
		}
		
	}
	
	
	
	/**
	 * Convenience method to fill context with parameters.
	 * @param context destination <code>VelocityContext</code> where the parameters are placed
	 * @param parameters map containing key value pairs
	 */
	void fillContext(VelocityContext context, Map parameters) {
		// A null map adds nothing. Keys are stored by their toString value.
		if (parameters != null)
		{
			Iterator iter = parameters.keySet().iterator();
			while (iter.hasNext())
			{
				Object key = iter.next();
				if(_log.isDebugEnabled())
					_log.debug("passing parameter to velocity context: "+key+":"+parameters.get(key));
				
				context.put(key.toString(), parameters.get(key));
			}
		}
	}
}
