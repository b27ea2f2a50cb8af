package com.cyteto.infobit.dao;

import java.io.IOException;
import java.util.Properties;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.MappingException;

import org.nanocontainer.hibernate.AbstractPropertyConfiguration;

public class InfobitConfiguration
extends AbstractPropertyConfiguration {

	/**
	 * Resource read by the no-argument constructor.
	 */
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
	 * Registers the four persistent classes; each addClass result takes the next call in the
	 * chain.
	 */
	protected void registerClasses()
		throws MappingException {

		addClass( aclImplClass==null ? (aclImplClass = classForName("com.cyteto.infobit.dao.AclImpl")) : aclImplClass ).
		addClass( infobitImplClass==null ? (infobitImplClass = classForName("com.cyteto.infobit.dao.InfobitImpl")) : infobitImplClass ).
		addClass( versionImplClass==null ? (versionImplClass = classForName("com.cyteto.infobit.dao.VersionImpl")) : versionImplClass ).
		addClass( contentImplClass==null ? (contentImplClass = classForName("com.cyteto.infobit.dao.ContentImpl")) : contentImplClass );

	}
	
	/**
	 * Separate from ConfigurationBuilder's fields; each is filled on the first registerClasses
	 * call and reused afterwards.
	 */
	static Class aclImplClass;
	static Class infobitImplClass;
	static Class versionImplClass;
	static Class contentImplClass;

	/**
	 * Rethrows as an unchecked error so registerClasses need not declare ClassNotFoundException.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage()) ;
		}
	}

}
