package com.cyteto.infobit.security;

import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;

import java.util.Properties;

/**
 * Rights of one user: canDo answers, checkPermission throws InfobitSecurityException on refusal,
 * init configures from properties.
 */
public interface SecurityProvider {

    /**
     * Liefert Benutzernamen des Modellobjekts.
     * @return Der Benutzernamen
     */
    public String getName();

    public void init(Properties properties);


    public boolean isSuperuser();


    /**
     * Überprüft ob aktuell berechtigter Benutzer, die gewünschten Rechte auf einem Objekt mit deinem Acl
     * hält.
     */
    public boolean canDo(Acl acl, int permission);

    /**
     * Überprüft ob aktuell berechtigter Benutzer, die gewünschten Rechte auf einem Objekt mit deinem Acl
     * hält.
     */
    public void checkPermission(Acl acl, int permission) throws InfobitSecurityException;

}
