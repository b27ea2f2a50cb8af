package com.cyteto.infobit;

import com.cyteto.infobit.data.Acl;

/**
 * Generic configuration interface for Infobit modules. Offers access to the InfobitPool, the
 * current Acl and the InfobitManager.
 */
public interface ModuleConfig {

    public InfobitPool getPool();

    /**
     * Only getAcl declares InfobitException.
     */
    public Acl getAcl() throws InfobitException;

    public InfobitManager getInfobitManager();
}
