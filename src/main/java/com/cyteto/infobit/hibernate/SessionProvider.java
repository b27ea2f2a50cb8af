/*
 * Contract for handing out Hibernate sessions: init configures the provider, then callers obtain a
 * session and either return it, return and close it, roll back, or reset.
 */
package com.cyteto.infobit.hibernate;

import com.cyteto.infobit.InfobitException;

import java.util.Properties;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

public interface SessionProvider {
	
	public Session getSession() throws HibernateException;
	public void resetSession();
	public void rollback() throws HibernateException;
	public void returnSession(net.sf.hibernate.Session sess) throws HibernateException;
	public void returnCloseSession(net.sf.hibernate.Session sess) throws HibernateException;

	public void init(Properties properties) throws InfobitException;

}
