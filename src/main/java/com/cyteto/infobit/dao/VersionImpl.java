/*
 * Holds one version's name, author, timestamp, owning infobit and content. The timestamp is kept
 * as epoch milliseconds, and a Date built from it is cached. setDateMillis clears that cached Date
 * and getDate rebuilds it, so the two forms stay in step.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.util.Date;

class VersionImpl extends BaseEntityImpl implements Version {
    
    private String _name;
    private String _author;
    private long _dateMillis;
    private InfobitImpl _infobit;
    /**
     * Cached Date form of _dateMillis; null means getDate builds it again on its next call.
     */
    private Date _date = null;
    private Content _content;

    public Content getContent() {
        return _content;
    }

    public String getName() {
        return _name;
    }

    public String getAuthor() {
        return _author;
    }

    public long getDateMillis() {
        return _dateMillis;
    }

    public Infobit getInfobit() {
        return _infobit;
    }

    public Date getDate() {
        // Built only after the millis change, so repeated calls return the same Date object until
        // the next change.
        if ( _date == null )
            _date = new Date( getDateMillis() );
        return _date;
    }
    
    public void setContent( Content content ) {
        _content = content;
    }
    
    //
    //  modification accessors
    //

    /**
     * @hibernate.property
     *  access="org.nanocontainer.hibernate.FieldAccessor"
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * @hibernate.property
     *  access="org.nanocontainer.hibernate.FieldAccessor"
     */
    public void setAuthor(String author) {
        _author = author;
    }

    /**
     * @hibernate.property
     *  access="org.nanocontainer.hibernate.FieldAccessor"
     */
    public void setDate(Date date) {
        // A null date only clears the cache and leaves the millis as they were. A non-null date
        // first sets the millis, whose inner setDate(null) clears the cache, and then the given
        // Date becomes the cache.
        if ( date != null )
            setDateMillis( date.getTime() );
        _date = date;
    }
    
    /**
     * @hibernate.property
     *  access="org.nanocontainer.hibernate.FieldAccessor"
     */
    public void setDateMillis( long dateMillis ) {
        _dateMillis = dateMillis;
        // This call takes the null branch of setDate, so the two setters never recurse more than
        // once.
        setDate( null );
    }
    
    /**
     * @hibernate.many-to-one 
     */
    public void setInfobit(InfobitImpl infobit) {
        _infobit = infobit;
    }

}
