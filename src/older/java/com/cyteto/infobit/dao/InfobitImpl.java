/*
 * Holds one infobit's persistent state: its name, Acl, version list, the version marked actual,
 * attributes, and lists of sequence and script parents. Each collection has an Impl getter that
 * returns the live object for the DAO and persistence code. A matching public getter returns an
 * unmodifiable view over that same object, so outside callers see changes but cannot make them.
 * addVersion and removeVersion update both ends of the infobit-version link together.
 */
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

class InfobitImpl extends BaseEntityImpl implements Infobit, Attributed, AttributeSettable {

    private static Log _log = LogFactory.getLog(InfobitImpl.class);

    /**
     * Set only through the package-private setActualVersion, which InfobitDAO calls after checking
     * that the version belongs to this infobit.
     */
    private Version _actualVersion;
    private String _name;
    private AclImpl _acl;
    /**
     * The collections start empty rather than null, so the unmodifiable views and addVersion work
     * on a new infobit.
     */
    private List _versions = new ArrayList();
    private Map _attributes = new HashMap();
    private List _sequenceParentsImpl = new ArrayList();
    private List _scriptParentsImpl = new ArrayList();


    public Version getActualVersion() {
        return _actualVersion;
    }

    public List getSequenceParentsImpl() {
        return _sequenceParentsImpl;
    }

    public List getSequenceParents() {
        return Collections.unmodifiableList(getSequenceParentsImpl());
    }

    /**
     * Gets the name
     * @return Returns a String
     */
    public String getName() {
        return _name;
    }

    /**
     * Gets the acl
     * @return Returns a Acl
     */
    public Acl getAcl() {
        return _acl;
    }


    public List getVersionsImpl() {
        return _versions;
    }

    /**
     * Gets the versions
     * @return Returns a List of Version.
     */
    public List getVersions() {
        return Collections.unmodifiableList(getVersionsImpl());
    }

    /**
     * @return Returns the script parents.
     */
    public List getScriptParentsImpl() {
        return _scriptParentsImpl;
    }

    /**
     * @return Returns the script parents.
     */
    public List getScriptParents() {
        return Collections.unmodifiableList(getScriptParentsImpl());
    }

    /**
     * @return Returns the attributes.
     */
    public Map getAttributeMap() {
        // Read-only view over the same map that getAttributes hands to the DAO for in-place edits.
        return Collections.unmodifiableMap(getAttributes());
    }

    /**
     * @return Returns the attributes.
     */
    public Map getAttributes() {
        return _attributes;
    }

    public void setSequenceParentsImpl(List sequenceParentsImpl) {
        _sequenceParentsImpl = sequenceParentsImpl;
    }

    public void setVersionsImpl(List versions) {
        _versions = versions;
    }

    /**
     * @param scriptParentsImpl The script parents to set.
     */
    public void setScriptParentsImpl(List scriptParentsImpl) {
        _scriptParentsImpl = scriptParentsImpl;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setAcl(AclImpl acl) {
        _acl = acl;
    }

        /**
     * @param attributes The _attributes to set.
     */
    public void setAttributes(Map attributes) {
        _attributes = attributes;
    }

    public void addVersion(VersionImpl version) {
        // Sets the back-reference before adding the version to the list; removeVersion reverses
        // both steps.
        version.setInfobit(this);
        getVersionsImpl().add(version);
    }


    public void removeVersion(VersionImpl version) {
        version.setInfobit(null);
        getVersionsImpl().remove(version);
    }

    public String toString() {
        // Returns the name, which is null until setName is called.
        return getName();
    }

    /**
     * @param actualVersion The actualVersion to set.
     */
    void setActualVersion(Version actualVersion) {
        this._actualVersion = actualVersion;
    }
}
