/*
 * Abstract content entity holding an attribute map, a keyword set and a link to its Version. Its
 * ID comes from that Version, so setId does nothing. getAttributeMap and getKeywords hand out
 * unmodifiable views, while getAttributes and getKeywordsImpl return the backing collections
 * themselves.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Attributed;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Version;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implements a Content.
 *
 */
abstract class ContentImpl
    extends BaseEntityImpl
    implements Content, Attributed, AttributeSettable {

    public Map getAttributes() {

        return _attributes;
    }


    public Map getAttributeMap() {

        return Collections.unmodifiableMap( getAttributes() );
    }


    public Version getVersion() {

        return _version;
    }


    /**
     * With a version whose ID is 5 this returns 5; without one it returns _id, which nothing here
     * assigns, so null.
     */
    public Integer getId() {
        if ( getVersion() != null ) {
            return getVersion().getId();
        }
        else {
            return _id;
        }
    }


    public Set getKeywordsImpl() {

        return _keywords;
    }


    public Set getKeywords() {

        return Collections.unmodifiableSet( getKeywordsImpl() );
    }


    public String getTemplateName() {

        // A class a.b.FooImpl maps to a/b/FooImpl.vm.
        return getClass().getName().replace( '.', '/' ) + ".vm";
    }


    public void setAttributes( Map attributes ) {

        _attributes = attributes;
    }


    public void setVersion( Version version ) {

        _version = version;
    }


    public void setId( Integer id ) {
    }


    public void setKeywordsImpl( Set keywords ) {

        _keywords = keywords;
    }


    private Version  _version;
    private Set      _keywords = Collections.EMPTY_SET;
    private Integer  _id;
    private Map      _attributes = new HashMap();
}
