/*
 * Holds a script's template infobit and a map of links; getLinks exposes the stored map read-only,
 * while package-private getLinksImpl and setLinksImpl read and replace that same map directly.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Indexable;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Script content implementation for internal use.
 */
class ScriptImpl
extends ContentImpl
implements Script, Keyworded, Indexable {
    
    private Infobit _template;
    private Map _links = new HashMap();

    /**
     * @link com.cyteto.infobit.data.Script
     */
    public Infobit getTemplate() {
        return _template;
    }

    /**
     * @link com.cyteto.infobit.data.Script
     */
    public Map getLinks() {
        // The wrapper is a live view, so edits made through getLinksImpl show here, but a map
        // swapped in by setLinksImpl is not seen by earlier views.
        return Collections.unmodifiableMap ( 
            getLinksImpl()
        );
    }

    /**
     * @link com.cyteto.infobit.data.Script
     */
    public void setTemplate( Infobit template ) {
        _template = template;
    }

    /**
     * Returns the modifiable map of links.
     */
    Map getLinksImpl() {
        return _links;
    }

    void setLinksImpl( Map links ) {
        this._links = links;
    }
}
