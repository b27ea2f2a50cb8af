/*
 * Abstract base for content entities: it keeps a version, a keyword set and an attribute map,
 * takes its id from the version when one is set, and builds a template resource path from the
 * concrete class name.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Attributed;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Version;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class ContentImpl extends BaseEntityImpl implements Content,
        Attributed, AttributeSettable {

    private Version _version;
    /**
     * The default is the shared immutable Collections.EMPTY_SET, so adding keywords throws
     * UnsupportedOperationException until setKeywords installs a mutable set.
     */
    private Set _keywords = Collections.EMPTY_SET;
    private Integer _id;
    private Map _attributes = new HashMap();

    public Map getAttributes() {
        return _attributes;
    }

    /**
     * This is a read-only view over the current map; because setAttributes replaces the map, a
     * view taken earlier keeps showing the old one.
     */
    public Map getAttributeMap() {
        return Collections.unmodifiableMap(getAttributes());
    }

    public Version getVersion() {
        return _version;
    }

    public Integer getId() {
        // the version's id takes precedence
        if (getVersion() != null)
            return getVersion().getId();
        return _id;
    }

    public Set getKeywords() {
        return _keywords;
    }

    /**
     * Uses the runtime class, so each subclass gets its own path; for example, a class a.b.Page
     * yields "a/b/Page.vm".
     */
    public String getTemplateName() {
        return getClass().getName().replace('.', '/') + ".vm";
    }

    public void setAttributes(Map attributes) {
        this._attributes = attributes;
    }

    public void setVersion(Version version) {
        this._version = version;
    }

    public void setId(Integer id) {
        // intentionally empty
    }

    public void setKeywords(Set keywords) {
        this._keywords = keywords;
    }

}
