/*
 * Implements the infobit manager on top of the BaseDAO persistence helpers. Each public call
 * becomes a permission check against an Acl, followed by a load, create, update or remove.
 * Content, version and sequence methods reach that Acl through getVersion().getInfobit(), so
 * callers must pass objects whose version and infobit are already set. Interface arguments are
 * cast to this package's implementation classes (InfobitImpl, VersionImpl, LongContentImpl and
 * others), so objects of other implementations fail at those casts. Lookups that return infobits
 * pass through readableInfobit, which hides unreadable infobits behind null. Most persistence
 * failures are logged and rethrown as InfobitException.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.InfobitSelector;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Template;
import com.cyteto.infobit.data.TextContent;
import com.cyteto.infobit.data.Version;
import com.cyteto.infobit.security.SecurityProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.hibernate.SessionProvider;

public final class InfobitDAO extends BaseDAO implements InfobitManager {

    /**
     * Class-level logger; debug messages are guarded by isDebugEnabled so their strings are only
     * built when debug logging is on.
     */
    private static Log _log = LogFactory.getLog(InfobitDAO.class);

    /**
     * Keeps no state of its own: both providers go to BaseDAO, and selectInfobits later passes the
     * same pair on to each selector it builds.
     */
    public InfobitDAO(SecurityProvider securityProvider, SessionProvider sessionProvider) {
        super(securityProvider, sessionProvider);
    }


    /**
     * READ is checked here and again inside getBytes. The stored bytes are then decoded with the
     * platform default charset, the same charset createText and createTemplate use through
     * String.getBytes(), so text written and read on one platform round-trips.
     */
    public String getString(PrimitiveContent content) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.READ);
        return new String(getBytes(content));
    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#getInfobit(java.lang.String)
     */
    public Infobit getInfobit(String name) throws InfobitException {
        // Runs the named query infobitByName with the name as its only parameter and keeps the
        // first row; when no row matches, ib stays null. Any query failure is logged and wrapped.
        // The result then goes through readableInfobit, so an existing infobit the caller may not
        // read is also returned as null.
        Infobit ib = null;
        Session sess = null;
        HashMap params = new HashMap();
        params.put("name", name);
        try {
            List ilist = performQuery("infobitByName", params);
            if (ilist.size() > 0) {
                ib = (Infobit)ilist.get(0);
            }
        } catch (Exception ex) {
            _log.error("error loading infobit with name: " + name, ex);
            throw new InfobitException("error loading infobit with name: " + name, ex);
        }

        return readableInfobit(ib);

    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#getContent(com.cyteto.infobit.data.PrimitiveContent)
     */
    public InputStream getContent(PrimitiveContent content) throws InfobitException, InfobitSecurityException {
        // READ is checked on the owning infobit before anything is loaded. The instanceof test
        // then rejects content kinds that hold no blob, such as ScriptImpl or SequenceImpl, before
        // the casts below.
        getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.READ);

        if (! (content instanceof LongContentImpl)) {
            throw new InfobitException("supplied content is of wrong type");
        }

        LongContentImpl lci = null;
        try {
            // Reloads the entity by its class and id instead of reading the blob of the passed
            // object, so the data comes from the copy doLoad returns. Any failure, including a
            // content with no blob set, becomes an InfobitException.
            lci = (LongContentImpl) doLoad(content.getClass(), ((BaseEntityImpl) content).getId());
            return lci.getData().getBinaryStream();
        } catch (Exception ex) {
            _log.error("error loading content for infobit", ex);
            throw new InfobitException("error loading content for infobit", ex);
        }
    }

    public int getContentLength(PrimitiveContent content) throws InfobitException, InfobitSecurityException {
        // Same READ check, type test and reload as getContent. The blob length, a long, is
        // narrowed to int here.
        getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.READ);

        if (! (content instanceof LongContentImpl)) {
            throw new InfobitException("supplied content is of wrong type");
        }

        LongContentImpl lci = null;
        try {
            lci = (LongContentImpl) doLoad(content.getClass(), ((BaseEntityImpl) content).getId());
            return (int) lci.getData().length();
        } catch (Exception ex) {
            _log.error("error loading content for infobit", ex);
            throw new InfobitException("error loading content for infobit", ex);
        }
    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#getBytes(com.cyteto.infobit.data.PrimitiveContent)
     */
    public byte[] getBytes(PrimitiveContent content) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.READ);

        if (! (content instanceof LongContentImpl)) {
            throw new InfobitException("supplied content is of wrong type");
        }

        LongContentImpl lci = null;
        try {
            lci = (LongContentImpl) doLoad(content.getClass(), ((BaseEntityImpl) content).getId());
            Blob blob = lci.getData();
            if (_log.isDebugEnabled()) {
                _log.debug("blob length is: " + blob.length());
            }
            // JDBC Blob positions start at 1, so getBytes(1, length) copies the whole blob; for a
            // 5-byte blob this reads positions 1 through 5 into a 5-element array.
            return blob.getBytes(1, (int) blob.length());
        } catch (Exception ex) {
            _log.error("error loading content for infobit", ex);
            throw new InfobitException("error loading content for infobit", ex);
        }
    }


     public void setAttribute(Infobit infobit, String name, String value) throws InfobitException, InfobitSecurityException {
        // The Infobit overloads of setAttribute and setAttributes check UPDATE on the infobit's
        // own Acl, while the Content overloads check it on the Acl of the infobit owning the
        // content's version. All of them then require an AttributeSettable and delegate to the
        // package-private helpers at the end of the class.
        getSecurityProvider().checkPermission(infobit.getAcl(), Acl.UPDATE);

        if (! (infobit instanceof AttributeSettable)) {
            throw new InfobitException("supplied infobit object is of wrong type");
        }
        // Because of the cast, this call resolves to the package-private
        // setAttribute(AttributeSettable, ...) rather than back to this method.
        setAttribute((AttributeSettable) infobit, name, value);
    }


    public void setAttributes(Infobit infobit, Map attributes) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(infobit.getAcl(), Acl.UPDATE);

        if (! (infobit instanceof AttributeSettable)) {
            throw new InfobitException("supplied infobit object is of wrong type");
        }
        // Replaces the whole attribute map, unlike setAttribute, which only adds or overwrites one
        // key.
        setAttributes((AttributeSettable) infobit, attributes);
    }

    public void setAttributes(Content content, Map attributes) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.UPDATE);

        if (! (content instanceof AttributeSettable)) {
            throw new InfobitException("supplied infobit object is of wrong type");
        }
        setAttributes((AttributeSettable) content, attributes);
    }


    public void setKeywords(Keyworded keyworded, Set keywords) throws InfobitException, InfobitSecurityException {
        // Only ContentImpl instances carry keywords here. UPDATE is checked on the owning infobit
        // before the keyword set is replaced and written back.
        if (keyworded instanceof ContentImpl) {
            ContentImpl content = (ContentImpl) keyworded;
            getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.UPDATE);
            content.setKeywordsImpl(keywords);
            doUpdate(content);
        }
    }


    public void setAttribute(Content content, String name, String value) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(content.getVersion().getInfobit().getAcl(), Acl.UPDATE);

        if (! (content instanceof AttributeSettable)) {
            throw new InfobitException("supplied infobit object is of wrong type");
        }
        setAttribute((AttributeSettable) content, name, value);
    }


    public void setActualVersion(Infobit ib, Version version) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(ib.getAcl(), Acl.UPDATE);

        // A null version is allowed and clears the actual version. A non-null one must belong to
        // this infobit by equals, so a version of another infobit is refused before anything
        // changes.
        if (version != null && !ib.equals(version.getInfobit())) {
            throw new InfobitException("can not set actual version because not on this infobit");
        }


        // The setter is package-private on InfobitImpl, so it is reached through this cast. The
        // object is changed first and then written with doUpdate; update failures are wrapped in
        // InfobitException.
        InfobitImpl ibit = (InfobitImpl) ib;
        ibit.setActualVersion(version);
        try {
            doUpdate(ibit);
        } catch (Exception ex) {
            _log.error("error happened while setting of actual  version" , ex);
            throw new InfobitException("error happened while setting of actual version", ex);
        }
    }


    public InfobitSelector selectInfobits(String query) {
        return new SimpleInfobitSelector(getSecurityProvider(), getSessionProvider(), query);
    }

    public Infobit loadInfobit(Serializable id) throws InfobitException, InfobitSecurityException {
        Infobit retval = null;
        try {
            // doLoad fetches the InfobitImpl by id, and readableInfobit turns one the caller
            // cannot read into null. Load errors are logged with the id and wrapped.
            return readableInfobit((Infobit)  doLoad(InfobitImpl.class, id));
        } catch (Exception ex) {
            _log.error("error while loading infobit with ID: " + id, ex);
            throw new InfobitException("error while loading infobit with ID: " + id, ex);
        }

    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#loadInfobit(com.cyteto.infobit.data.Infobit)
     */
    public Infobit loadInfobit(Infobit infobit) throws InfobitException, InfobitSecurityException {
        // Reloads by the id of the passed object, so the returned instance comes from the store.
        // It is null when the caller lacks READ.
        return loadInfobit(((InfobitImpl) infobit).getId());
    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#hasInfobit(java.lang.String)
     */
    public boolean hasInfobit(String name) throws InfobitException {
        // Returns false both when no infobit has this name and when one exists but is not
        // readable, since getInfobit returns null in both cases.
        return getInfobit(name) != null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#removeInfobit(java.lang.String)
     */
    public void removeInfobit(String name) throws InfobitException, InfobitSecurityException {
        // A name that matches nothing, or that matches an unreadable infobit, leaves the store
        // unchanged and raises no error.
        Infobit ib = getInfobit(name);
        if (ib != null) {
            removeInfobit(ib);
        }
    }

    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#removeInfobit(com.cyteto.infobit.data.Infobit)
     */
    public void removeInfobit(Infobit ib) throws InfobitException, InfobitSecurityException {
        // DELETE on the infobit's Acl is checked before doRemove; removal failures are logged and
        // wrapped.
        getSecurityProvider().checkPermission(ib.getAcl(), Acl.DELETE);

        try {
            doRemove(ib);
        } catch (Exception ex) {
            _log.error("exception while removing infobit. roll back transaction", ex);
            throw new InfobitException("exception while removing infobit.", ex);
        }
    }

    public Infobit createInfobit(String id, Acl acl) throws InfobitException, InfobitSecurityException {
        // CREATE is checked against the Acl passed in, since the infobit does not exist yet. That
        // Acl must be an AclImpl because of the cast below.
        getSecurityProvider().checkPermission(acl, Acl.CREATE);

        if (_log.isDebugEnabled()) {
            _log.debug("create infobit with name: " + id);
        }
        // The id argument becomes the infobit's name, the value getInfobit, hasInfobit and
        // removeInfobit(String) look it up by.
        InfobitImpl ib = new InfobitImpl();
        ib.setAcl((AclImpl) acl);
        ib.setName(id);
        try {
            doCreate(ib);
        } catch (Exception ex) {
            _log.error("error creating infobit", ex);
            throw new InfobitException("error creating infobit", ex);
        }
        return ib;
    }

    public TextContent createText(Version version, String text, Set keywords, Map attributes) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(version.getInfobit().getAcl(), Acl.UPDATE);

        TextContentImpl timpl = new TextContentImpl();
        // A null text creates nothing and returns null, after the UPDATE check has already run.
        // Otherwise the text is stored as a blob of its default-charset bytes, which getString and
        // getBytes read back later.
        if (text != null) {
            timpl.setData(Hibernate.createBlob(text.getBytes()));
            timpl.setKeywordsImpl(keywords);
            timpl.setAttributes(attributes);
            timpl.setVersion((VersionImpl) version);
            doCreate(timpl);
        } else {
            return null;
        }

        return timpl;
    }

    public BinaryContent createBinary(Version version, InputStream stream, String mime, Set keywords, Map attributes) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(version.getInfobit().getAcl(), Acl.UPDATE);
        try {
            BinaryContentImpl bimpl = new BinaryContentImpl();
            // Hibernate.createBlob reads the stream into a blob. Read errors surface as
            // IOException and blob access errors as SQLException; each is caught below and
            // rethrown with the infobit and version names in the message.
            Blob data = Hibernate.createBlob(stream);

            if (_log.isDebugEnabled()) {
                _log.debug("blob size is: " + data.length());
            }

            // The size is kept as an int, so a blob longer than Integer.MAX_VALUE (2,147,483,647
            // bytes) is refused. A 3,000,000,000-byte stream fails here before any field is set or
            // anything is saved.
            if (data.length() > Integer.MAX_VALUE) {
                String m = "Infobit " + version.getInfobit().getName() + " version " + version.getName() + ": binary content too long (exceeds int range)";
                _log.error(m);
                throw new InfobitException(m);
            }
            bimpl.setData(data);
            bimpl.setKeywordsImpl(keywords);
            bimpl.setAttributes(attributes);
            bimpl.setMimeType(mime);
            bimpl.setSize((int) data.length());
            // The link is set on both sides, content to version and version to content, before
            // doCreate persists the content.
            bimpl.setVersion((VersionImpl) version);
            ((VersionImpl) version).setContent(bimpl);
            doCreate(bimpl);
            return bimpl;
        } catch (IOException e) {
            String m = "error loading binary content for infobit: " + version.getInfobit().getName() + ", version: " + version.getName();
            _log.error(m, e);
            throw new InfobitException(m, e);
        } catch (SQLException e) {
            String m = "database error creating binary content for infobit " + version.getInfobit().getName() + " version " + version.getName();
            _log.error(m, e);
            throw new InfobitException(m, e);
        }
    }

    public void addElement(Sequence sequence, Infobit infobit, int position) throws InfobitException, InfobitSecurityException {
    	// List.add(position, ...) accepts positions 0 through size; any other position throws
    	// IndexOutOfBoundsException before doUpdate, so nothing is saved. For a sequence of 3
    	// elements, position 3 appends and position 4 fails.
    	getSecurityProvider().checkPermission(sequence.getVersion().getInfobit().getAcl(), Acl.UPDATE);
    	((SequenceImpl) sequence).getElementsImpl().add(position, infobit);
    	doUpdate(sequence);
    }

    public void removeElement(Sequence sequence, Infobit infobit) throws InfobitException, InfobitSecurityException {
    	// List.remove(Object) drops only the first element equal to the infobit. If the infobit is
    	// absent, the list is unchanged but the sequence is still updated.
    	getSecurityProvider().checkPermission(sequence.getVersion().getInfobit().getAcl(), Acl.UPDATE);
    	((SequenceImpl) sequence).getElementsImpl().remove(infobit);
    	doUpdate(sequence);
    }

    public BinaryContent createBinary(Version version, byte[] data, String mime, Set keywords, Map attributes) throws InfobitException, InfobitSecurityException {
        // Wraps the array in a stream and reuses the stream overload, so the same size limit and
        // error handling apply.
        return createBinary(version, new ByteArrayInputStream(data), mime, keywords, attributes);
    }

    public Template createTemplate(Version version, String text) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(version.getInfobit().getAcl(), Acl.UPDATE);

        TemplateImpl timpl = new TemplateImpl();
        // Templates get no keywords or attributes. As in createText, the text is stored as
        // default-charset bytes, and the version is linked back to the new template before it is
        // saved.
        timpl.setData(Hibernate.createBlob(text.getBytes()));
        timpl.setVersion(version);
        ((VersionImpl) version).setContent(timpl);
        doCreate(timpl);
        return timpl;
    }

    public Script createScript(Version version, Infobit template, Map links, Set keywords, Map attributes) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(version.getInfobit().getAcl(), Acl.UPDATE);

        // A script refers to another infobit as its template and holds a map of links; both are
        // stored as given, together with keywords and attributes, and the version is linked back
        // before saving.
        ScriptImpl impl = new ScriptImpl();
        impl.setTemplate(template);
        impl.setLinksImpl(links);
        impl.setKeywordsImpl(keywords);
        impl.setAttributes(attributes);
        impl.setVersion(version);
        ((VersionImpl) version).setContent(impl);
        doCreate(impl);
        return impl;
    }
    
    public Sequence createSequence(Version version, List elements, Set keywords, Map attributes) throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission(version.getInfobit().getAcl(), Acl.UPDATE);

        SequenceImpl impl = new SequenceImpl();
        // The element list is stored as given; addElement and removeElement later change it in
        // place through getElementsImpl.
        impl.setElementsImpl(elements);
        impl.setKeywordsImpl(keywords);
        impl.setAttributes(attributes);
        impl.setVersion(version);
        ((VersionImpl) version).setContent(impl);
        doCreate(impl);
        return impl;
    }



    /* (non-Javadoc)
     * @see com.cyteto.infobit.InfobitManager#createVersion(com.cyteto.infobit.data.Infobit, java.lang.String)
     */
    public Version createVersion(Infobit ib, String name) throws InfobitException, InfobitSecurityException {
        // The cast comes first, so a foreign Infobit implementation fails before the UPDATE check.
        // The new version records the name reported by the security provider as its author and the
        // current time as its date. addVersion sets the back-reference and appends the version to
        // the infobit's list before doCreate saves it.
        InfobitImpl ibit = (InfobitImpl) ib;
        getSecurityProvider().checkPermission(ibit.getAcl(), Acl.UPDATE);

        VersionImpl version = new VersionImpl();
        version.setName(name);
        version.setAuthor(getSecurityProvider().getName());
        version.setDate(new Date());
        ibit.addVersion(version);
        try {
            // The id is logged before and after doCreate, which shows whether creating the version
            // filled it in.
            if (_log.isDebugEnabled()) {
                _log.debug("creating version : " + version.getId());
            }
            doCreate(version);
            if (_log.isDebugEnabled()) {
                _log.debug("version created: " + version.getId());
            }
        } catch (Exception ex) {
            _log.error("error happened while creation of infobit version", ex);
            throw new InfobitException("error happened while creation of infobit version", ex);
        }
        return version;
    }


	public void removeVersion(Version version) throws InfobitException, InfobitSecurityException {
        // Both the permission check and the active-version test read version.getInfobit(), so they
        // must run before InfobitImpl.removeVersion sets that reference to null. The actual
        // version cannot be removed; it must first be cleared or changed with setActualVersion.
        getSecurityProvider().checkPermission(version.getInfobit().getAcl(), Acl.UPDATE);

        if (version.equals(version.getInfobit().getActualVersion())) {
            throw new InfobitException("can not remove active version");
        }

        ((InfobitImpl) version.getInfobit()).removeVersion((VersionImpl) version);
        // The version has already been detached from the infobit's list in memory; doRemove then
        // deletes it.
        doRemove(version);
    }


    /**
     * Adds or overwrites one entry in the live map returned by getAttributes, keeping all other
     * entries, then writes the owner back.
     */
    void setAttribute(AttributeSettable settable, String name, String value) throws InfobitException, InfobitSecurityException {
        settable.getAttributes().put(name, value);
        try {
            doUpdate(settable);
        } catch (Exception ex) {
            _log.error("error happened while setting attribute", ex);
            throw new InfobitException("error happened while setting attribute", ex);
        }
    }


    /**
     * Builds a fresh map from the string forms of each key and value, dropping entries whose value
     * is null, and installs it in place of the old map. For example, {size=42, note=null} becomes
     * {size="42"}, and any attribute missing from the input is gone afterwards.
     */
    void setAttributes(AttributeSettable settable, Map attributes) throws InfobitException, InfobitSecurityException {
        Map update = new HashMap();
        Iterator iter = attributes.keySet().iterator();
        while (iter.hasNext())  {
            Object attr = iter.next();
            if (attributes.get(attr) != null) {
                update.put(attr.toString(), attributes.get(attr).toString());
            }
        }

        settable.setAttributes(update);
        try {
            doUpdate(settable);
        } catch (Exception ex) {
            _log.error("error happened while setting attribute", ex);
            throw new InfobitException("error happened while setting attribute", ex);
        }
    }

    /**
     * Null stays null. Otherwise the infobit is returned only when canDo grants READ, so callers
     * see an unreadable infobit the same way as a missing one.
     */
    private Infobit readableInfobit(Infobit infobit) {
        return infobit == null ? null : getSecurityProvider().canDo(infobit.getAcl(), Acl.READ)
        ? infobit
        : null;
    }
}
