package com.cyteto.infobit.render;

import com.cyteto.infobit.data.Infobit;

import java.io.Serializable;
import java.io.Writer;
import java.util.Map;

/**
 * renders infobit
 */
public interface InfobitRenderer {
    
    /**
     * renders a template
     * 
     * @param template filename of the template 
     * @param w writer to use
     * @param templateContext context 
     * 
     * @throws Exception 
     */
    public void render( String template,
		    Writer w,
		    Map templateContext ) throws Exception;

    /**
     * initiates rendering of the object in this infobit and all associated
     * knowledge. 
     * 
     * @param infobit the infobit to render
     * @param w writer to use. 
     * @param context render context, a map mapping infobit names to floats 
     * stating how close an infobit is to the core infobit. 
     * 
     * @throws Exception
     */
    public void render( Infobit infobit,
		    Writer w,
		    Map context ) throws Exception;
    
    /**
     * render a serializable value, e.g an infobit property
     * 
     * @param value the value to be rendered
     * @param w writer 
     * @param context render context, a map mapping infobit names to floats 
     * stating how close an infobit is to the core infobit. 
     * 
     * @throws Exception
     */
    public void render( Serializable value,
		    Writer w,
		    Map context ) throws Exception;
}
