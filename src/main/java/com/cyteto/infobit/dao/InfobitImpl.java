package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Attributed;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hibernate object-relational mapper class.
 */
class InfobitImpl
extends BaseEntityImpl
implements Infobit, Attributed, AttributeSettable  {

    private static Log _log = LogFactory.getLog( InfobitImpl.class );

    // hibernate properties
    private Version _actualVersion;
    private String _name;
    private AclImpl _acl;
    private List _versions = new ArrayList();
    private Map _attributes = new HashMap();
    private List _sequenceParentsImpl = new ArrayList();
    private List _scriptParentsImpl = new ArrayList();

    /**
     * Returns the actual (current) version of this infobit. It
     * - may be null
     * - is set explicitly via the infobit manager's setActualVersion
     *
     * @return <code>Version</code>
     */
    public Version getActualVersion() {
        return _actualVersion;
    }

    /**
     * Returns a modifiable list of all sequence parents.
     *
     * @return <code>List</code> list of sequence parents
     */
    public List getSequenceParentsImpl() {
        return _sequenceParentsImpl;
    }

    /**
     * Returns a unmodifiable list of all sequence parents.
     *
     * @return <code>List</code> list of sequence parents
     * @link com.cyteto.infobit.data.Sequence
     */
    public List getSequenceParents() {
        return Collections.unmodifiableList ( 
            getSequenceParentsImpl()
        );
    }

    /**
     * @link com.cyteto.infobit.data.Attributed
     */
     public Map getAttributes() {
        return _attributes;
    }

    /**
     * Returns the infobit name.
     *
     * @return <code>String</code> name of infobit
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the associated acl.
     *
     * @return <code>Acl</code>
     */
    public Acl getAcl() {
        return _acl;
    }

    /**
     * Returns a list of all versions of this infobit.
     *
     * @return <code>List</code> versions belonging to this infobit
     */
    public List getVersions() {
        return _versions;
    }

    /**
     * Returns a modifiable list of all script parents.
     *
     * @return <code>List</code> list of all scripts
     *         where this infobit is included as template
     */
    public List getScriptParentsImpl() {
        return _scriptParentsImpl;
    }

    /**
     * Returns a unmodifiable list of all script parents.
     *
     * @return <code>List</code> unmodifiable list of all scripts
     *         where this infobit is included as template
     * @link com.cyteto.infobit.data.Template
     */
    public List getScriptParents() {
        return Collections.unmodifiableList( getScriptParentsImpl() );
    }

    /**
     * See Attributed
     * @link com.cyteto.infobit.data.Attributed
     */
     public Map getAttributeMap() {
        return Collections.unmodifiableMap ( 
            getAttributes()
        );
    }

    /**
     * Method for setting the list of sequence parents.
     *
     * @param sequenceParentsImpl  list of sequences
     *        where this infobit is included as element.
     * @link com.cyteto.infobit.data.Sequence
     * INTERNAL USE ONLY!!!
     */
    public void setSequenceParentsImpl( List sequenceParentsImpl ) {
        _sequenceParentsImpl = sequenceParentsImpl;
    }

    public void setAttributes( Map attributes ) {
        this._attributes = attributes;
    }

    public void setActualVersion( Version actualVersion ) {
        this._actualVersion = actualVersion;
    }

    public void setVersions( List versions ) {
        this._versions = versions;
    }

    public void setScriptParentsImpl( List scriptParents ) {
        this._scriptParentsImpl = scriptParents;
    }

    public void setName ( String name ) {
        this._name = name;
    }

    public void setAcl ( AclImpl acl ) {
        this._acl = acl;
    }

    public void addVersion( VersionImpl version ) {
        version.setInfobit ( this );
        getVersions().add( version );
    }

}
