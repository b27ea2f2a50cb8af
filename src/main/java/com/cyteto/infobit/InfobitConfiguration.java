/*
 * Reads pool setup by handing itself and a file name (infobit-config.xml unless one is given) to
 * InfobitConfig.configure, and keeps the pools in a map keyed by pool name; getInstance lazily
 * creates one shared default instance.
 */
package com.cyteto.infobit;

import com.cyteto.infobit.config.InfobitConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Central Configuration entry for infobit module. Holds the configured infobit pools.
 */
public class InfobitConfiguration {
    private static final String DEFAULT_CONFIG = "infobit-config.xml";
    private static InfobitConfiguration _instance = null;
    private static Log _log = LogFactory.getLog(InfobitConfiguration.class);
    private Map _poolMap;

    public InfobitConfiguration() {
        this(DEFAULT_CONFIG);
    }

    public InfobitConfiguration(String file) {
        // Created before configure runs, because configure receives this object while it is still
        // being built.
        _poolMap = new HashMap();
        if (_log.isDebugEnabled()) {
            _log.debug("configuring with file: " + file);
        }
        InfobitConfig config = new InfobitConfig();
        config.configure(this, file);
    }

    public static InfobitConfiguration getInstance() {
        try {
            // If construction throws, the exception is logged and rethrown with _instance still
            // null, so the next call tries again.
            if (_instance == null) {
                _instance = new InfobitConfiguration();
            }
        } catch (RuntimeException ex) {
            _log.error("exception occured while instaniating", ex);
            throw ex;
        }
        return _instance;
    }

    public InfobitPool getPool(String name) {
        return (InfobitPool)_poolMap.get(name);
    }

    public void addPool(InfobitPool pool) {
        // A pool whose name is already present replaces the earlier one; getPool returns null for
        // an unknown name.
        _poolMap.put(pool.getName(), pool);
    }
}
