/*
 * Hibernate configuration that loads settings from a properties file or a Properties object
 * through AbstractPropertyConfiguration and registers the four persistent entity classes in
 * registerClasses.
 */
package com.cyteto.infobit.dao;

import java.io.IOException;
import java.util.Properties;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.MappingException;

import org.nanocontainer.hibernate.AbstractPropertyConfiguration;

public class InfobitConfiguration
extends AbstractPropertyConfiguration {

	public static final String DEFAULT_PROPERTIES = "infobit.properties";
	
	public InfobitConfiguration()
	throws HibernateException, IOException {
		
		this( DEFAULT_PROPERTIES );
	}
	
	
	public InfobitConfiguration( Properties properties )
		throws HibernateException, IOException {
	
		super( properties );
	}

	
	public InfobitConfiguration( String propertyFile )
	throws HibernateException, IOException {
	
		super( propertyFile );
	}
	
	
	/**
	 * Registers the same four classes that ConfigurationBuilder adds, with each addClass call
	 * chained on the result of the one before.
	 */
	protected void registerClasses()
		throws MappingException {

		addClass( AclImpl.class ).
		addClass( InfobitImpl.class ).
		addClass( VersionImpl.class ).
		addClass( ContentImpl.class );

	}

}
