/*
 * Base for Velocity directives that work on infobits. It guards against deep recursion using the
 * template name stack. It resolves a directive's first argument to an Infobit, either directly or
 * by name through the RenderManager stored in the context under "__renderManager__". It can also
 * wrap a context so that values a directive puts stay in a local map layered over the outer
 * context. Lookup problems are logged through the runtime services and turn into a null or false
 * result.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;

import java.util.HashMap;
import java.util.Set;

import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.context.Context;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.context.InternalEventContext;
import org.apache.velocity.context.InternalWrapperContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.directive.InputBase;
import org.apache.velocity.runtime.parser.node.Node;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.util.introspection.IntrospectionCacheData;

public abstract class AbstractInfobitDirective extends InputBase {


    /**
     * Returns false once the stack depth reaches the configured parse maximum, which defaults to
     * 20, after logging every template name on the stack.
     */
    protected boolean checkMaximumDepth(InternalContextAdapter context) {
        Object[] templateStack = context.getTemplateNameStack();

	// With the default, a stack of 20 names fails and 19 passes; a stack of a and b would be
	// logged as " > a > b".
	if (templateStack.length >= rsvc.getInt(RuntimeConstants.PARSE_DIRECTIVE_MAXDEPTH, 20)) {
	    StringBuffer path = new StringBuffer();
	    for (int i = 0; i < templateStack.length; ++i) {
		path.append(" > " + templateStack[i]);
	    }

	    rsvc.error("#" + getName() + "(): Max recursion depth reached ("
		    + templateStack.length + ")" + " File stack:" + path);
	    return false;
	}
	return true;
    }
    

    /**
     * Evaluates the first child node in the context. An Infobit value is returned as it is; any
     * other non-null value is turned into a name with toString and looked up through the render
     * manager's infobit manager.
     */
    protected Infobit retrieveInfobit( 
        InternalContextAdapter context, 
        Node node ) throws MethodInvocationException {

        if ( node.jjtGetChild(0) == null )
        {
            rsvc.error("#" + getName() + "() error : "
                            + " no " + " argument");
            return null;
         }

        Object value = node.jjtGetChild(0).value(context);

        if ( value == null )
        {
            rsvc.error("#" + getName() + "() error : "
                + " null argument");
            return null;
         }    

        Infobit infobit = null;

        if ( value instanceof Infobit )
            infobit = (Infobit)value;
        else {
            // Both manager exceptions are caught and only logged, leaving infobit null, so the
            // check below also logs that the name could not be loaded and the caller gets null.
            try {
                infobit = getRenderManager(context).getInfobitManager().getInfobit( 
                        value.toString() );
            }
            catch ( InfobitException ie ){
                rsvc.error("#" + getName() + "() error : "
                    + " can not load infobit due to" 
                    + ie );
            }
            catch ( InfobitSecurityException ise ) {
                rsvc.error("#" + getName() + "() error : "
                    + " can not load infobit due to" 
                    + ise );
            }

            if ( infobit == null )
                rsvc.error("infobit " + value.toString() + 
                    " could not be load by manager" );
        }

        return infobit;
    }    

    /**
     * Looks up the manager under a fixed context key; when it is absent this logs an error and
     * returns null, which callers have to check.
     */
    RenderManager getRenderManager( Context context ) {
        RenderManager retval = (RenderManager)
                context.get( "__renderManager__" );
        if ( retval == null )
            rsvc.error("#" + getName() + "() error : "
                            + "no render manager available in context");
        return retval;                            
    }

    /**
     * New puts go into a fresh local map while reads fall through to the given context.
     */
    InternalContextAdapter wrapContext( 
        InternalContextAdapter ctx ) {
        ctx = new WrappedInternalContextAdapter( ctx );
        return ctx;
    }

    /**
     * get and containsKey look in the local map first; put writes only to it. Template stack,
     * resource, introspection cache and event calls go straight to the wrapped adapter.
     */
    class WrappedInternalContextAdapter 
        implements InternalContextAdapter {

        /**
         * Values local to this wrapper that shadow the wrapped context; put never writes them
         * through to it.
         */
        private HashMap params = new HashMap();
        private InternalContextAdapter contextAdapter;

        public WrappedInternalContextAdapter( InternalContextAdapter contextAdapter ) {
            this.contextAdapter = contextAdapter;
        }
   
        
                
            /**
	     * Returns all keys set in this context
	     * @return The context keys
	     */
	    public Object[] getKeys()
	    {
                // Returns only keys put into this wrapper; keys held by the wrapped context are
                // not included.
                final Set keySet = params.keySet();
	        if ( keySet == null )
	            return contextAdapter.getKeys();
	        
	        final Object[] objects = new Object[keySet.size()];
	        keySet.toArray(objects);
	        return objects;
	    }
	    
	    /*******************************
	     *  Wrapper methods
	     */
	
	    public InternalContextAdapter getBaseContext()
	    {
	        // Needs the wrapped adapter to also implement InternalWrapperContext, or the cast
	        // throws ClassCastException.
	        return ((InternalWrapperContext)contextAdapter).getBaseContext();
	    }
	
	    public Resource getCurrentResource()
	    {
	        return contextAdapter.getCurrentResource();
	
	    }
	
	    public String getCurrentTemplateName()
	    {
	        return contextAdapter.getCurrentTemplateName();
	    }
	
	    public EventCartridge getEventCartridge()
	    {
	        // Needs the wrapped adapter to also implement InternalEventContext, or the cast throws
	        // ClassCastException.
	        return ((InternalEventContext)contextAdapter).getEventCartridge();
	    }
	
	    public Context getInternalUserContext()
	    {
	        return ((InternalWrapperContext)contextAdapter).getInternalUserContext();
	    }
	
	    public Object[] getTemplateNameStack()
	    {
	        return contextAdapter.getTemplateNameStack();
	    }	   
	
	    public void setCurrentResource(Resource resource)
	    {
                contextAdapter.setCurrentResource( resource );
	    }

	    public void popCurrentTemplateName()
	    {
	        contextAdapter.popCurrentTemplateName();
	    }

	    public void pushCurrentTemplateName(String s)
	    {
	        contextAdapter.pushCurrentTemplateName( s );
	    }

	    public EventCartridge attachEventCartridge(EventCartridge ec)
	    {
	        return ((InternalEventContext)contextAdapter).attachEventCartridge(ec);
	    }

	    public boolean containsKey(Object key)
	    {
	        if ( params.containsKey( key ) )
	            return true;
	        return contextAdapter.containsKey(key);
	    }
	
	    public IntrospectionCacheData icacheGet(Object key)
	    {
	        return contextAdapter.icacheGet(key);
	    }
	
	    public void icachePut(Object key, IntrospectionCacheData o)
	    {
	        contextAdapter.icachePut(key, o);
	    }

	    public Object get(String key)
	    {
	        // A key that is absent locally, or mapped to null, falls through to the wrapped
	        // context, since HashMap returns null in both cases.
	        Object obj = params.get(key);
	        if (obj == null)
	        {
	            obj = contextAdapter.get(key);
	        }
	        return obj;
	    }
	    
	    public Object put(String key, Object value)
	    {
	        // Returns only the previous local value; the same key in the wrapped context stays
	        // there, shadowed rather than overwritten.
	        return params.put(key, value);
	    }
	
	    public Object remove(Object key)
	    {
	        // The wrapped context loses the key only when no non-null local value existed, so one
	        // call never removes from both.
	        Object obj = params.remove(key);
	        if (obj == null)
	        {
	            obj = contextAdapter.remove(key);
	        }
	        return obj;
	    }
        }
}
