/*
 * Script content that points to another infobit as its template and keeps a map of links,
 * alongside the keywords and attributes set on it through ContentImpl.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Indexable;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ScriptImpl extends ContentImpl implements Script, Keyworded, Indexable {

    private Infobit _template;
    private Map _links = new HashMap();

    /**
     * @return Returns the template.
     */
    public Infobit getTemplate() {
        return _template;
    }

    /**
     * @return Returns the links.
     */
    public Map getLinks() {
        // Read-only view for callers; getLinksImpl gives the live map, and setLinksImpl replaces
        // the map object itself without copying it.
        return Collections.unmodifiableMap(getLinksImpl());
    }

    /**
     * @return Returns the links.
     */
    public Map getLinksImpl() {
        return _links;
    }

    public void setTemplate(Infobit template) {
        _template = template;
    }

    /**
     * @param links The links to set.
     */
    void setLinksImpl(Map links) {
        _links = links;
    }
}
