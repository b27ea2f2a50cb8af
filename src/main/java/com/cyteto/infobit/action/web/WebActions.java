/*
 * Binds the generic infobit actions to one configured pool. The shared CONFIG instance resolves
 * that pool by name on every call. Each nested action class forwards its abstract
 * getInfobitManager, and where needed getPool or getAcl, to CONFIG, so all web actions work
 * through the same pool, manager and ACL.
 */
package com.cyteto.infobit.action.web;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.ModuleConfig;
import com.cyteto.infobit.action.BinaryAction;
import com.cyteto.infobit.action.LoadInfobitAction;
import com.cyteto.infobit.action.RemoveInfobitAction;
import com.cyteto.infobit.action.SelectInfobitAction;
import com.cyteto.infobit.action.SequenceAction;
import com.cyteto.infobit.action.TextAction;
import com.cyteto.infobit.data.Acl;

import webwork.config.Configuration;

/**
 * The actions of the web part: each takes the manager, the pool and the acl from the pool that
 * webwork.properties names (<code>infobit.pool</code>, <code>infobit.acl</code>).
 */
public class WebActions implements ModuleConfig {

    /**
     * Single shared instance. It holds no state, so each getter reads the configuration afresh.
     */
    public static final ModuleConfig CONFIG = new WebActions();

    public InfobitPool getPool() {
        // The pool is looked up on each call; nothing is cached here.
        return InfobitConfiguration.getInstance().getPool( Configuration.getString( "infobit.pool" ) );
    }

    public Acl getAcl() throws InfobitException {
        return getPool().getAclManager().getAcl( Configuration.getString( "infobit.acl" ) );
    }

    public InfobitManager getInfobitManager() {
        return getPool().getInfobitManager();
    }

    public static class Load extends LoadInfobitAction {
        public InfobitManager getInfobitManager() {
            return CONFIG.getInfobitManager();
        }
    }

    public static class Text extends TextAction {
        public InfobitManager getInfobitManager() {
            return CONFIG.getInfobitManager();
        }
    }

    public static class Binary extends BinaryAction {
        public InfobitManager getInfobitManager() {
            return CONFIG.getInfobitManager();
        }
    }

    /**
     * Removal also needs the pool, because RemoveInfobitAction flushes it after removing the
     * infobit.
     */
    public static class Remove extends RemoveInfobitAction {
        public InfobitManager getInfobitManager() {
            return CONFIG.getInfobitManager();
        }

        public InfobitPool getPool() {
            return CONFIG.getPool();
        }
    }

    public static class Select extends SelectInfobitAction {
        public InfobitManager getInfobitManager() {
            return CONFIG.getInfobitManager();
        }
    }

    public static class Sequence extends SequenceAction {
        public InfobitManager getInfobitManager() {
            return CONFIG.getInfobitManager();
        }

        /**
         * SequenceAction.getAcl declares no checked exception, so an InfobitException from the
         * lookup is rethrown wrapped in a RuntimeException.
         */
        public Acl getAcl() {
            try {
                return CONFIG.getAcl();
            } catch ( InfobitException ex ) {
                throw new RuntimeException( ex );
            }
        }
    }
}
