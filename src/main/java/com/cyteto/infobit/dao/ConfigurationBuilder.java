package com.cyteto.infobit.dao;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.cfg.Configuration;

public class ConfigurationBuilder {

	/**
	 * Every call returns a new Configuration with the four mapped classes.
	 */
	public static Configuration getConfiguration() throws HibernateException {

		final Configuration config =
			new Configuration();

		config.
			addClass( AclImpl.class ).
			addClass( InfobitImpl.class ).
			addClass( VersionImpl.class ).
			addClass( ContentImpl.class );

		return config;
	}
}
