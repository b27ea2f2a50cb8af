/*
 * Selector that carries a query string together with the security and session providers handed to
 * AbstractInfobitSelector.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.security.SecurityProvider;

import org.nanocontainer.hibernate.SessionProvider;

public class SimpleInfobitSelector extends AbstractInfobitSelector {

    private String _query;

    public SimpleInfobitSelector(SecurityProvider securityProvider, SessionProvider sessionProvider, String query) {
        super(securityProvider, sessionProvider);
        // The query is set at construction; setQuery is package-private, so only package code can
        // change it later.
        setQuery(query);
    }

    /**
     * @return Returns the query.
     */
    public String getQuery() {
        return _query;
    }

    /**
     * @param query The query to set.
     */
    void setQuery(String query) {
        _query = query;
    }

}
