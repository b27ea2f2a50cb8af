package com.cyteto.infobit.dao;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.cfg.Configuration;

public class ConfigurationBuilder {

	/**
	 * Every call returns a new Configuration with the four mapped classes; a class missing from
	 * the classpath surfaces as NoClassDefFoundError from classForName.
	 */
	public static Configuration getConfiguration() throws HibernateException {

		final Configuration config =
			new Configuration();

		config.
			addClass( aclImplClass==null ? (aclImplClass = classForName("com.cyteto.infobit.dao.AclImpl")) : aclImplClass ).
			addClass( infobitImplClass==null ? (infobitImplClass = classForName("com.cyteto.infobit.dao.InfobitImpl")) : infobitImplClass ).
			addClass( versionImplClass==null ? (versionImplClass = classForName("com.cyteto.infobit.dao.VersionImpl")) : versionImplClass ).
			addClass( contentImplClass==null ? (contentImplClass = classForName("com.cyteto.infobit.dao.ContentImpl")) : contentImplClass );

		return config;
	}

	/**
	 * Filled on first use and kept for later calls.
	 */
	static Class aclImplClass;
	static Class infobitImplClass;
	static Class versionImplClass;
	static Class contentImplClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage()) ;
		}
	}
}
