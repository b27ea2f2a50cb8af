package com.cyteto.infobit.security;

import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;

import java.util.Properties;

/**
 * Providers only have to implement canDo; checkPermission is built on it, so a subclass answers
 * yes or no and the refusal is raised here.
 */
public abstract class AbstractSecurityProvider implements SecurityProvider {

    /**
     * Überprüft ob aktuell berechtigter Benutzer, die gewünschten Rechte auf einem Objekt mit deinem Acl
     * hält.
     * @param acl Der Access Control List
     * @param permission Die gewünschte Berechtigung für den Benutzer
     * @throws InfobitSecurityException falls der Benutzer die Rechte nicht hält, wird eine InfobitSecurityException geworfen
     */
    public void checkPermission(Acl acl, int permission) throws InfobitSecurityException {
        // Throws instead of returning false, so a caller that wants a plain answer calls canDo
        // directly.
        if (!canDo(acl, permission)) {
            throw new InfobitSecurityException("permission denied");
        }
    }

    abstract public String getName();

    abstract public boolean isSuperuser();

    abstract public void init(Properties properties);

    /**
     * Überprüft ob aktuell berechtigter Benutzer, die gewünschten Rechte auf einem Objekt mit deinem Acl
     * hält.
     * @param acl Der Access Control List
     * @param permission Die gewünschte Berechtigung für den Benutzer
     * @return true wenn der Benutzer die Rechte hält und sie ihm erteilt wurden.
     */
    abstract public boolean canDo(Acl acl, int permission);

}
