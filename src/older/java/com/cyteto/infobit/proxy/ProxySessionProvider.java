/*
 * Supplies Hibernate sessions wrapped in a dynamic proxy that logs each call at debug level.
 * getSession takes the real session from the inherited lifecycle provider and returns a proxy
 * implementing Session and SessionImplementor. Each call on the proxy logs the method name and
 * each argument, forwards to the real session, and logs the result.
 */
package com.cyteto.infobit.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.engine.SessionImplementor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.hibernate.LifecycleSessionProvider;
import org.nanocontainer.hibernate.SessionFactoryProvider;

public class ProxySessionProvider extends LifecycleSessionProvider {
    
    private static Log _log = LogFactory.getLog( ProxySessionProvider.class );

    public ProxySessionProvider(SessionFactory factory) {
        super(factory);
    }

    public ProxySessionProvider(SessionFactoryProvider sfp) {
        super(sfp);
    }

    /**
     * returns a proxy of the session that logs each invocation
     */
    public Session getSession() throws HibernateException {
        
        // The real session's class is logged here because callers only ever see the proxy class.
        final Session session = super.getSession();
        if ( _log.isDebugEnabled() )
            _log.debug( "session is: " + session.getClass() );

        // SessionImplementor is included so callers can cast to it; invoking one of its methods
        // fails if the real session does not implement it.
        return (Session)Proxy.newProxyInstance( 
                Session.class.getClassLoader(),
                new Class[] { 
                    Session.class, SessionImplementor.class
                },
                new InvocationHandler() {

                    // Each getSession call builds a new proxy bound to the session fetched for
                    // that call.
                    Object target = session;
                    
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
			if ( _log.isDebugEnabled() ) {
                            _log.debug( "invoking method: " + method.getName() );
                            _log.debug( "with params: ");
                            // Proxies pass null args for methods without parameters, which this
                            // guard handles.
                            for ( int i = 0; args != null && i < args.length; ++i )
                                _log.debug( "param " + i + ": " + args[i] );
                        }
                        Object retval;
                        // The real session's own exception is thrown as it is, not wrapped by
                        // reflection, so callers get the HibernateException the interface declares.
                        try {
                            retval = method.invoke( target, args );
                        } catch ( java.lang.reflect.InvocationTargetException ex ) {
                            throw ex.getTargetException();
                        }
			if ( _log.isDebugEnabled() ) {
                            _log.debug( "result: " + retval );
			}
                        return retval;
                    }
                    
                });
    }
}
