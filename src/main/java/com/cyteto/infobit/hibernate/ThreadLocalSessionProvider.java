/*
 * Gives each thread its own Hibernate session and transaction, both held in thread-locals. The
 * first getSession on a thread opens a session and begins a transaction. returnCloseSession
 * commits the transaction if it is still open and then closes the session. resetSession only
 * forgets both without closing them.
 */
package com.cyteto.infobit.hibernate;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadLocalSessionProvider extends BaseSessionProvider {

	private static Log _log = LogFactory.getLog( ThreadLocalSessionProvider.class );
	
	public ThreadLocalSessionProvider() {
	}

	ThreadLocal _session = new ThreadLocal();
	ThreadLocal _transaction = new ThreadLocal();
	
	public Session getSession() throws HibernateException {
		Session sess = (Session) _session.get();
		if ( sess == null ) {
			sess = getFactory().openSession();
			Transaction tr = sess.beginTransaction();
			_session.set( sess );
			_transaction.set( tr );
			if ( _log.isDebugEnabled() ) _log.debug( "created session and started new transaction" );
		}
		return sess;
	}

	public void rollback() throws HibernateException {
		Transaction tr = (Transaction) _transaction.get();
		if ( tr != null ) {
			tr.rollback();
		}
		// The session stays bound after rollback, so later getSession calls return it with no
		// transaction, and returnCloseSession then closes it without committing.
		_transaction.set(null);
	}

	public void returnSession(net.sf.hibernate.Session sess) {
		// ignored
	}

	public void resetSession() {
		_session.set(null);
		_transaction.set(null);
	}
	
	public void returnCloseSession(net.sf.hibernate.Session sess) throws HibernateException {
		Transaction tr = (Transaction) _transaction.get();
		if ( ( tr != null ) && ( !tr.wasCommitted() ) && ( !tr.wasRolledBack() ) ) {
			tr.commit();
			_transaction.set(null);
		}
		// If the commit above throws, this close is skipped and the session stays bound to the
		// thread.
		sess.close();
		_session.set( null );
		if ( _log.isDebugEnabled() ) _log.debug( "returned session and closed it" );
	}


}
