/*
 * Builds the single Hibernate SessionFactory that subclasses use to hand out sessions. init starts
 * from the shared ConfigurationBuilder configuration and overrides only the properties whose keys
 * start with "hibernate.". It then builds the factory and can optionally drop and recreate the
 * schema.
 */
package com.cyteto.infobit.hibernate;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.dao.ConfigurationBuilder;

import java.util.Iterator;
import java.util.Properties;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;
import net.sf.hibernate.tool.hbm2ddl.SchemaExport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseSessionProvider implements SessionProvider {

	private static Log _log = LogFactory.getLog( BaseSessionProvider.class );
	private static final String HIBERNATE_PREFIX = "hibernate.";
	
	private SessionFactory _factory;
	
	public void init(Properties properties) throws InfobitException {
		try {
			Configuration configuration = ConfigurationBuilder.getConfiguration();
			if ( properties != null ) {
				Iterator iter = properties.keySet().iterator();
				while ( iter.hasNext() ) {
					// Every key is cast to String, and a non-String key fails here and is wrapped
					// by the catch below.
					String name = (String) iter.next();
					if ( _log.isDebugEnabled() ) _log.debug( "setting propety name: " + name );
					// For example "hibernate.dialect" is copied into the configuration, while
					// "create.tables" is not.
					if ( name.startsWith( HIBERNATE_PREFIX ) ) {
						if ( _log.isDebugEnabled() ) _log.debug( "passed to hibernate" );
						configuration.setProperty( name, properties.getProperty(name) );
					}
				}
			}
			_factory = configuration.buildSessionFactory();
			// Only the exact lowercase value "true" triggers this; a missing key defaults to
			// "false" and null properties skip it.
			if ( properties != null && "true".equals( properties.getProperty( "create.tables", "false" ) ) ) {
				if ( _log.isDebugEnabled() ) _log.debug( "creating tables" );
				SchemaExport ex = new SchemaExport( configuration );
				// Dropping before creating discards all existing data in the mapped tables; both
				// flags print the script and execute it against the database.
				ex.drop(true, true);
				ex.create(true, true);
			}
		}
		catch ( Exception ex ) {
			_log.error( "exception occured while configuring session factory", ex );
			// Every failure, including from schema export, becomes an InfobitException, and the
			// factory field keeps whatever it held before.
			throw new InfobitException( ex );
		}
	}
	
	SessionFactory getFactory() {
		return _factory;
	}
	
	SessionFactory getSessionFactory() {
		return _factory;
	}
	
	public abstract Session getSession() throws HibernateException;
	public abstract void resetSession();
	public abstract void rollback() throws HibernateException;
	public abstract void returnSession(net.sf.hibernate.Session sess) throws HibernateException;
	public abstract void returnCloseSession(net.sf.hibernate.Session sess) throws HibernateException;

}
