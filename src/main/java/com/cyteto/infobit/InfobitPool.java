/*
 * Holds one named pool's session and security providers and hands out managers built from them.
 * init reads Properties: the class names under pool.sessionprovider and pool.securityprovider are
 * loaded reflectively, falling back to ThreadLocalSessionProvider and DefaultSecurityProvider, and
 * each new provider then receives the same properties. InfobitDAO and AclDAO are created on first
 * request from the providers set at that moment, so init must run before either getter. flush and
 * rollback work through the session provider and log errors instead of throwing them.
 */
package com.cyteto.infobit;

import com.cyteto.infobit.dao.AclDAO;
import com.cyteto.infobit.dao.InfobitDAO;
import com.cyteto.infobit.hibernate.SessionProvider;
import com.cyteto.infobit.hibernate.ThreadLocalSessionProvider;
import com.cyteto.infobit.render.InfobitRenderer;
import com.cyteto.infobit.security.DefaultSecurityProvider;
import com.cyteto.infobit.security.SecurityProvider;

import java.util.Properties;

import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Infobit connection pool.
 *
 */
public final class InfobitPool {
    public static final String NAME = "pool.name";
    public static final String SESSION_PROVIDER = "pool.sessionprovider";
    public static final String SECURITY_PROVIDER = "pool.securityprovider";

    private static final Log _log =
            LogFactory.getLog(InfobitPool.class);
    private String _name;
    private SecurityProvider _securityProvider;
    private SessionProvider _sessionProvider;
    /**
     * Created once and reused; replacing a provider afterwards does not reach a manager that
     * already exists.
     */
    private InfobitManager _infobitManager = null;
    private AclManager _aclManager = null;
    private InfobitRenderer _infobitRenderer = null;

    public String getName() {
        return _name;
    }

    /**
     * Synchronized so that two threads making the first call still share one InfobitDAO.
     */
    public synchronized InfobitManager getInfobitManager() {
        if (_infobitManager == null) {
            _infobitManager = new InfobitDAO(getSecurityProvider(), getSessionProvider());
        }
        return _infobitManager;
    }

    public synchronized AclManager getAclManager() {
        if (_aclManager == null) {
            _aclManager = new AclDAO(getSecurityProvider(), getSessionProvider());
        }
        return _aclManager;
    }

    public InfobitRenderer getInfobitRenderer() {
        return null;
    }

    public SecurityProvider getSecurityProvider() {
        return _securityProvider;
    }

    public void setName(String name) {
        _name = name;
    }

    public void init(Properties properties) throws InfobitException {
        // Without the name key the current name stays, null if none was set.
        if (properties.containsKey(NAME)) {
            setName(properties.getProperty(NAME));
        }

        String providerClassName = properties.getProperty(SESSION_PROVIDER);
        Class providerClass = null;
        if (providerClassName != null) {
            providerClass = loadClass(providerClassName);

            if (null == providerClass) {
                _log.warn("did not found configured session provider class: " + providerClassName
                        + " fallback to default");
            }
        }
        // Reached when no class name is configured or loadClass found none; a misspelled name
        // therefore yields the default provider after an error and a warning in the log.
        if (providerClass == null) {
            providerClass = ThreadLocalSessionProvider.class;
        }
        try {
            // Needs an accessible no-argument constructor; any failure, including a class that is
            // not a SessionProvider, is wrapped in InfobitException.
            _sessionProvider = (SessionProvider)providerClass.newInstance();
        } catch (Exception ex) {
            _log.fatal("exception occured while instantiating session provider", ex);
            throw new InfobitException("exception occured while instantiating session provider", ex);
        }
        // Called outside the try, so its exceptions are not wrapped; if it throws, the security
        // provider is left unset.
        _sessionProvider.init(properties);

        providerClassName = properties.getProperty(SECURITY_PROVIDER);
        providerClass = null;
        if (providerClassName != null) {
            providerClass = loadClass(providerClassName);

            if (null == providerClass) {
                _log.warn("did not found configured security provider class: " + providerClassName
                        + " fallback to default");
            }
        }
        if (providerClass == null) {
            providerClass = DefaultSecurityProvider.class;
        }
        try {
            _securityProvider = (SecurityProvider)providerClass.newInstance();
        } catch (Exception ex) {
            _log.fatal("exception occured while instantiating security provider", ex);
            throw new InfobitException("exception occured while instantiating security provider", ex);
        }
        _securityProvider.init(properties);
    }

    public void flush() {

        Session sess = null;
        SessionProvider sp = null;
        try {
            sp = getSessionProvider();
            // The session is fetched and handed straight back to returnCloseSession; resetSession
            // runs in the finally block whether or not this fails.
            sess = sp.getSession();
            sp.returnCloseSession(sess);
        } catch (Exception ex) {
            // Errors are rolled back and logged but not rethrown, so flush returns normally after
            // a failure.
            rollback();
            _log.error("error occured while flushing infobit pool", ex);
        } finally {
            if (sp != null) {
                sp.resetSession();
            }
        }
    }

    public void rollback() {
        try {
            this.getSessionProvider().rollback();
        } catch (Exception ex) {
            _log.error("error occured while rolling back infobit pool transaction", ex);
        }
    }

    SessionProvider getSessionProvider() {
        return _sessionProvider;
    }

    /**
     * Package-private, so only classes in this package can swap a provider.
     */
    void setSessionProvider(SessionProvider sessionProvider) {
        _sessionProvider = sessionProvider;
    }

    void setSecurityProvider(SecurityProvider securityProvider) {
        _securityProvider = securityProvider;
    }

    /**
     * Tries the thread's context class loader, then Class.forName, then the loader of this class,
     * and returns null only when all three fail.
     */
    private Class loadClass(String name) {
        Class clazz = null;
        try {
            clazz = Thread.currentThread().getContextClassLoader().loadClass(name);
        } catch (ClassNotFoundException e1) {
            try {
                clazz = Class.forName(name);
            } catch (ClassNotFoundException e2) {
                try {
                    clazz = this.getClass().getClassLoader().loadClass(name);

                } catch (ClassNotFoundException e3) {
                    _log.error("could not find class: " + name);
                }
            }
        }
        return clazz;
    }
}
