/*
 * Stores and retrieves infobits, their versions and their contents through Hibernate, and checks
 * the caller's rights in most methods. Public methods mostly follow one pattern. They ask the
 * security provider to check the relevant Acl for READ, UPDATE, DELETE or CREATE, and check or
 * cast the argument to its Impl class. They then hand the entity to the inherited doLoad,
 * doCreate, doUpdate, doRemove or performQuery, and log and wrap any failure in an
 * InfobitException. Each method that creates text, binary, template, script or sequence content
 * builds a content object and passes it to createVersion, which attaches a new version to the
 * infobit and persists the version and then the content. Query methods prepend a fixed HQL select
 * to a where clause written by the caller.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;
import com.cyteto.infobit.hibernate.SessionProvider;
import com.cyteto.infobit.security.SecurityProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Infobit manager implemented as a data access object. An implementation of
 * this interface therefore delivers the single point of access to a
 * relational database where infobits are stored.
 */
public final class InfobitDAO
extends BaseDAO
implements InfobitManager {
    
    public static final String CREATE_INFOBIT = "create_infobit";
    
    private static Log _log = LogFactory.getLog( InfobitDAO.class );
    
    // constants used for query building
    private static final String ATTRIBUTE_PREFIX = "attribute['";
    /**
     * Placed around an attribute name together with the prefix above, this gives an HQL map index,
     * so color becomes attribute['color']; the separators below are fragments for joining
     * conditions and sort keys.
     */
    private static final String ATTRIBUTE_SUFFIX = "']";
    private static final String AND = " and ";
    private static final String OR = " or ";
    private static final String ORDER_BY = " order by ";
    private static final String COMMA = ", ";

    /**
     * Each query prefix ends in "where ", so the argument must be a bare condition; for example
     * queryInfobits("infobit.name like 'a%'") runs "from infobit in class
     * com.cyteto.infobit.dao.InfobitImpl where infobit.name like 'a%'".
     */
    private static final String QUERY_INFOBITS = 
        "from infobit in class com.cyteto.infobit.dao.InfobitImpl where ";
    
    private static final String QUERY_INFOBIT_NAMES = 
        "select infobit.name from infobit in class com.cyteto.infobit.dao.InfobitImpl where ";
    
    private static final String QUERY_INFOBIT_IDS = 
        "select infobit.id from infobit in class com.cyteto.infobit.dao.InfobitImpl where ";
    
    /**
     * count(infobit) yields a single row, and countInfobits reads its first value as an Integer.
     */
    private static final String COUNT_INFOBITS = 
        "select count(infobit) from infobit in class com.cyteto.infobit.dao.InfobitImpl where ";
    
    private HashMap _capabilityParam = new HashMap();
    
    /****
    ***** Constructors
    ****/
    /**
     * Makes a full constructor out of base constructor.
     *
     * @param sec Security provider used for check of accessibility
     *
     * @param sess Session provider used to obtain a Hibernate
     *             <code>Session</code> used for object-relational 
     *             mapping
     */
    public InfobitDAO( SecurityProvider sec, SessionProvider sess ) {
        // Both providers go to the base class; this class reaches the security provider only
        // through getSecurityProvider.
        super( sec, sess );
    }
    
    /****
    ***** Implementation of InfobitManager
    ****/
    /**
     * {@inheritDoc}
     */
    public String getString( PrimitiveContent content ) 
    throws InfobitException, InfobitSecurityException {
        // READ is checked against the Acl of the infobit that owns the content's version, so the
        // content, its version and that infobit must all be non-null; getBytes below repeats the
        // same check.
        getSecurityProvider().checkPermission (
            content.getVersion().getInfobit().getAcl(),
            Acl.READ
        );

        // Bytes are decoded with the platform default charset, the same one createText uses
        // through String.getBytes, so text written and read on one platform round-trips.
        return new String( getBytes( content ) );
    }

    /**
     * {@inheritDoc}
     */
    public Infobit getInfobit( String name ) 
    throws InfobitException {
        Infobit ib = null;
        Session sess = null;
        HashMap params = new HashMap();
        params.put( "name", name );

        try {
            // The lookup runs the named query infobitByName with the name bound to the parameter
            // "name"; no Acl check is made here.
            List ilist = performQuery( "infobitByName", params );

            // When several rows match, only the first is returned; with none, null is returned,
            // which hasInfobit and removeInfobit rely on.
            if ( ilist.size() > 0 ) {
                ib = ( Infobit ) ilist.get( 0 );
            }
        } catch ( Exception ex ) {
            _log.error(
                "error loading infobit with name: " + name, ex
            );
            throw new InfobitException( 
                "error loading infobit with name: " + name, ex
            );
        }

        return ib;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getContent( PrimitiveContent content ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission (
            content.getVersion().getInfobit().getAcl(),
            Acl.READ
        );

        // Only LongContentImpl holds a Blob, so other PrimitiveContent types are rejected before
        // any database access.
        if ( content instanceof LongContentImpl == false ) {
            throw new InfobitException( 
                "supplied content is of wrong type"
            );
        }

        LongContentImpl lci = null;

        try {
            // The entity is reloaded by its runtime class and id, and the Blob is read from that
            // loaded copy rather than from the argument.
            lci = ( LongContentImpl ) doLoad( 
                content.getClass(),
                ( ( BaseEntityImpl ) content ).getId() 
            );
            
            // The caller gets the Blob's own binary stream, not a copy of the bytes.
            return lci.getData().getBinaryStream();
        } catch ( Exception ex ) {
            // Any failure inside the try, including a ClassCastException from the casts above, is
            // logged and rethrown as InfobitException.
            _log.error( "error loading content for infobit", ex );
            throw new InfobitException( 
                "error loading content for infobit",
                ex 
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getContentLength( PrimitiveContent content ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission (
            content.getVersion().getInfobit().getAcl(),
            Acl.READ
        );

        if ( content instanceof LongContentImpl == false ) {
            throw new InfobitException( 
                "supplied content is of wrong type"
            );
        }

        LongContentImpl lci = null;

        try {
            lci = ( LongContentImpl ) doLoad( 
                content.getClass(),
                ( ( BaseEntityImpl ) content ).getId() 
            );
            
            // The long length is narrowed to int; createBinary refuses binary content longer than
            // Integer.MAX_VALUE when it is created.
            return ( int ) lci.getData().length();
        } catch ( Exception ex ) {
            _log.error( "error loading content for infobit", ex );
                throw new InfobitException( 
                    "error loading content for infobit",
                    ex 
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getBytes( PrimitiveContent content ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission (
            content.getVersion().getInfobit().getAcl(),
            Acl.READ
        );

        if ( content instanceof LongContentImpl == false ) {
            throw new InfobitException( 
                "supplied content is of wrong type"
            );
        }

        LongContentImpl lci = null;

        try {
            lci = ( LongContentImpl ) doLoad( 
                content.getClass(),
                ( ( BaseEntityImpl ) content ).getId() 
            );
            
            Blob blob = lci.getData();
            
            if ( _log.isDebugEnabled() ) {
                _log.debug (
                    "blob length is: " + blob.length()
                );
            }
            
            // JDBC Blob positions start at 1, so this reads the whole value; a 10-byte blob gives
            // getBytes(1, 10).
            return blob.getBytes( 1, ( int ) blob.length() );
        } catch ( Exception ex ) {
            _log.error( "error loading content for infobit", ex );
            throw new InfobitException( 
                "error loading content for infobit",
                ex 
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setAttribute( Infobit infobit, String name, String value )
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( 
            infobit.getAcl(), 
            Acl.UPDATE 
        );

        // Attribute writes need the AttributeSettable view, so an infobit of any other class fails
        // here after the UPDATE check has passed.
        if ( infobit instanceof AttributeSettable == false ) {
            throw new InfobitException( 
                "supplied infobit object is of wrong type"
            );
        }

        // Overload resolution picks the package-private setAttribute(AttributeSettable, ...)
        // below, which does the put and the update.
        setAttribute( ( AttributeSettable ) infobit, name, value );
    }

    /**
     * {@inheritDoc}
     * @link com.cyteto.infobit.data.Infobit#setAttributes
     */
    public void setAttributes( Infobit infobit, Map attributes )
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( 
            infobit.getAcl(), 
            Acl.UPDATE 
        );

        if ( infobit instanceof AttributeSettable == false ) {
            throw new InfobitException( 
                "supplied infobit object is of wrong type"
            );
        }

        // Delegates to the internal setAttributes, which drops null values and converts the
        // remaining keys and values to strings.
        setAttributes( ( AttributeSettable ) infobit, attributes );
    }

    /**
     * {@inheritDoc}
     * @link com.cyteto.infobit.data.Content#setAttributes
     */
    public void setAttributes( Content content, Map attributes )
    throws InfobitException, InfobitSecurityException {
        // Attribute changes on content are checked against the Acl of the infobit that owns the
        // content's version.
        getSecurityProvider().checkPermission( 
            content.getVersion().getInfobit().getAcl(), 
            Acl.UPDATE 
        );

        if ( content instanceof AttributeSettable == false ) {
            throw new InfobitException( 
                "supplied infobit object is of wrong type"
            );
        }

        setAttributes( ( AttributeSettable ) content, attributes );
    }

    /**
     * {@inheritDoc}
     */
    public void setKeywords( Keyworded keyworded, Set keywords )
    throws InfobitException, InfobitSecurityException {
        // Only ContentImpl keywords are written; any other Keyworded passes through with no
        // permission check, no change and no error.
        if ( keyworded instanceof ContentImpl ) {
            ContentImpl content = ( ContentImpl ) keyworded;

            getSecurityProvider().checkPermission( 
                content.getVersion().getInfobit().getAcl(), 
                Acl.UPDATE 
            );
    
            content.setKeywords( keywords );
                
            try {
                // The keywords are set on the entity first and then persisted through doUpdate.
                doUpdate( content );
            } catch ( Exception ex ) {
                _log.error("error happened while setting of kerywords", ex);
                throw new InfobitException(
                    "error happened while setting of keywords",
                    ex
                );
            }
        }
    }

    /**
     * {@inheritDoc}
     * @link com.cyteto.infobit.data.Content#setAttribute
     */
    public void setAttribute( Content content, String name, String value )
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( 
            content.getVersion().getInfobit().getAcl(), 
            Acl.UPDATE 
        );

        if ( content instanceof AttributeSettable == false ) {
            throw new InfobitException( 
                "supplied infobit object is of wrong type"
            );
        }

        setAttribute ( 
            ( AttributeSettable ) content, 
            name, 
            value 
        );
    }

    /**
     * {@inheritDoc}
     */
    public void setActualVersion( Infobit ib, Version version ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.UPDATE );
        
        // A null version is allowed and skips the ownership test; otherwise the version's infobit
        // must be equal to this one.
        if ( version != null ) {
            if ( ib.equals( version.getInfobit() ) == false ) {
                throw new InfobitException ( 
                    "can not set actual version because not on this infobit" 
                );
            }
        }
        
        // The cast assumes InfobitImpl; any other Infobit class throws ClassCastException outside
        // the try, so that exception is not wrapped.
        InfobitImpl ibit = ( InfobitImpl ) ib;
        ibit.setActualVersion( version );

        try {
            doUpdate( ibit );
        } catch ( Exception ex ) {
            _log.error("error happened while setting of actual  version", ex);
            throw new InfobitException(
                "error happened while setting of actual version", 
                ex
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection queryInfobits( String where ) 
    throws InfobitException, InfobitSecurityException { 
        String resQuery = QUERY_INFOBITS + where;

        try {
            // The query's rows are returned as they are, and no Acl check is applied to the
            // returned infobits.
            return performQuery( resQuery );  
        } catch ( Exception ex ) {
            _log.error( "error performing query: " + resQuery, ex );
            throw new InfobitException( 
                "error performing query: " + resQuery, ex 
            );
        }
    }
    
    /**
     * Sends the supplied query immediately to the database.
     *
     * @param query the query passed to the database
     */
    public Collection doQuery( String query ) 
    throws InfobitException, InfobitSecurityException { 
        try {
            // Unlike the other query methods, no prefix is added here, so the query must be
            // complete HQL, including its from clause.
            return performQuery( query );  
        } catch ( Exception ex ) {
            _log.error( "error performing query: " + query, ex );
            throw new InfobitException( 
                "error performing query: " + query, ex 
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection queryInfobitNames( String where ) 
    throws InfobitException, InfobitSecurityException { 
        // The rows are name values rather than Infobit objects; for example, the where clause
        // infobit.name like 'a%' yields the matching names.
        String resQuery = QUERY_INFOBIT_NAMES + where;

        try {
            return performQuery( resQuery );  
        } catch ( Exception ex ) {
            _log.error( "error performing query: " + resQuery, ex );
            throw new InfobitException( 
                "error performing query: " + resQuery, ex 
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection queryInfobitId( String where ) 
    throws InfobitException, InfobitSecurityException { 
        // The rows are the id values as mapped for InfobitImpl.
        String resQuery = QUERY_INFOBIT_IDS + where;

        try {
            return performQuery( resQuery );  
        } catch ( Exception ex ) {
            _log.error( "error performing query: " + resQuery, ex );
            throw new InfobitException( 
                "error performing query: " + resQuery, ex 
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Infobit loadInfobit( Serializable id ) 
    throws InfobitException, InfobitSecurityException {
        Infobit retval = null;

        try {
            // doLoad is asked for an InfobitImpl by id, and no READ check is made on the loaded
            // infobit.
            retval = ( Infobit ) doLoad( InfobitImpl.class, id );
            
            return retval;
        } catch ( Exception ex ) {
            _log.error( "error while loading infobit with ID: " + id , ex);
            throw new InfobitException( 
                "error while loading infobit with ID: " + id , ex
            );
        } 
    }

    /**
     * {@inheritDoc}
     */
    public Infobit loadInfobit( Infobit infobit ) 
    throws InfobitException, InfobitSecurityException {
        // Re-reads the infobit by the id of the given object; because of the cast, only
        // InfobitImpl arguments work.
        return loadInfobit (( ( InfobitImpl ) infobit ).getId() );
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasInfobit( String name )
    throws InfobitException {
        // True only when the infobitByName query returns at least one row.
        return getInfobit( name ) != null;
    }

    /**
     * {@inheritDoc}
     */
    public void removeInfobit( String name )
    throws InfobitException, InfobitSecurityException {
        // A missing name is a no-op; the DELETE check happens only once the infobit is found.
        Infobit ib = getInfobit( name );

        if ( ib != null ) {
            removeInfobit( ib );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeInfobit( Infobit ib )
    throws InfobitException, InfobitSecurityException {
        // DELETE is required on the infobit's own Acl before doRemove is called.
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.DELETE );
        
        try {
            doRemove( ib );
        } catch ( Exception ex ) {
            _log.error("exception while removing infobit. roll back transaction" , ex);
            throw new InfobitException(
                "exception while removing infobit." , ex
            );
        } 
    }
    
    /**
     * {@inheritDoc}
     */
    public Infobit createInfobit( String id, Acl acl ) 
    throws InfobitException, InfobitSecurityException {
        // CREATE is checked against the Acl supplied for the new infobit, because the infobit does
        // not exist yet.
        getSecurityProvider().checkPermission( acl, Acl.CREATE );

        if ( _log.isDebugEnabled() ) {
            _log.debug( "create infobit with name: " + id );
        }

        InfobitImpl ib = new InfobitImpl();
        // The Acl must be an AclImpl; any other Acl class fails this cast with ClassCastException
        // before any database work.
        ib.setAcl( ( AclImpl ) acl );
        ib.setName( id );

        try {
            // The object returned is the same instance that was passed to doCreate.
            doCreate( ib );
            return ib;
        } catch ( Exception ex ) {
            _log.error("error creating infobit", ex);
            throw new InfobitException( "error creating infobit", ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Version createText( Infobit ib, String name, String text, Set keywords ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.UPDATE );
        
        TextContentImpl timpl = new TextContentImpl();
        
        // A null text creates nothing and returns null, after the UPDATE check has already run.
        if ( text != null ) {
            // Text is stored as a Blob of its default-charset bytes, and getString decodes it the
            // same way.
            timpl.setData( Hibernate.createBlob( text.getBytes() ) );
            timpl.setKeywords( keywords );

            return createVersion( ib, name, ( ContentImpl ) timpl );
        }
        
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Version createBinary( 
        Infobit ib, 
        String name, 
        InputStream stream, 
        String mime,
        Set keywords
    ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.UPDATE );
        
        try {
            BinaryContentImpl bimpl = new BinaryContentImpl();
            // Hibernate.createBlob reads the stream; an IOException goes to the first catch below,
            // and an SQLException from length() goes to the second.
            Blob data = Hibernate.createBlob( stream );
            
            if ( _log.isDebugEnabled() ) {
                _log.debug( "blob size is: " + data.length()  );
            }
            
            // The size is kept as an int, so content over Integer.MAX_VALUE bytes is refused; for
            // example, a 3 GiB stream has length 3221225472, which is above 2147483647. The
            // InfobitException thrown here is not caught by the IOException or SQLException
            // clauses and leaves the method unchanged.
            if ( data.length() > ( long ) ( Integer.MAX_VALUE ) ) {
                String m = "Infobit " + ib.getName() + " version " + name +
                    ": binary content too long (exceeds int range)";
                
                _log.error( m );
                throw new InfobitException( m );
            }
            
            bimpl.setData( data );
            bimpl.setKeywords( keywords );       
            bimpl.setMimeType( mime );
            bimpl.setSize( ( int ) data.length() );
        
            return createVersion( ib, name, ( ContentImpl ) bimpl );
        } catch ( IOException e ) {
            String m = "error loading binary content for infobit: " + ib.getName() + 
                ", version: " + name;
            _log.error( m, e );
            throw new InfobitException( m, e );
        } catch ( SQLException e ) {
            String m = "database error creating version " + ib.getName() + 
                " version " + name; 
            _log.error( m, e );
            throw new InfobitException( m, e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Version addElement( Sequence sequence, Infobit infobit, int position ) 
    throws InfobitException, InfobitSecurityException {
        // The sequence is not changed in place: the elements are copied, and a new version with
        // the same name on the same infobit is created with the new list. For elements [A, B],
        // position 1 and infobit C, the new version holds [A, C, B].
        List elements = new ArrayList();
        elements.addAll( sequence.getElements() );

        // List.add throws IndexOutOfBoundsException for a position below 0 or above the size, and
        // that exception is not wrapped in InfobitException.
        elements.add( position, infobit );

        HashSet keywords = new HashSet();
        // The sequence must also be Keyworded; its keywords are copied, so the new version does
        // not share a set with the old one.
        keywords.addAll( ( ( Keyworded ) sequence ).getKeywords() );
        
        // The UPDATE check happens inside createSequence, after the copies have been built.
        return createSequence (
            sequence.getVersion().getInfobit(), 
            sequence.getVersion().getName(), 
            elements,
            keywords
        );
    }

    /**
     * {@inheritDoc}
     */
    public Version removeElement( Sequence sequence, Infobit infobit ) 
    throws InfobitException, InfobitSecurityException {
        List elements = new ArrayList();
        elements.addAll( sequence.getElements() );

        // remove takes out only the first element equal to the infobit; when none matches, no
        // version is created and null is returned.
        if ( elements.remove( infobit ) ) {
            HashSet keywords = new HashSet();
            keywords.addAll( ( ( Keyworded ) sequence ).getKeywords() );
        
            return createSequence (
                sequence.getVersion().getInfobit(), 
                sequence.getVersion().getName(), 
                elements,
                keywords
            );
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Version createBinary( 
        Infobit ib, 
        String name, 
        byte[] data, 
        String mime,
        Set keywords
    ) 
    throws InfobitException, InfobitSecurityException {
        // The byte array is wrapped in a stream and takes the same path as the stream overload,
        // including the size limit.
        return createBinary( 
            ib, 
            name, 
            new ByteArrayInputStream( data ), 
            mime,
            keywords
        );
    }

    /**
     * {@inheritDoc}
     */
    public Version createTemplate( Infobit ib, String name, String text ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.UPDATE );
        
        TemplateImpl timpl = new TemplateImpl();
        // Unlike createText, this method has no null test, so text must be non-null; template
        // content gets no keywords.
        timpl.setData( Hibernate.createBlob ( text.getBytes() ) );

        return createVersion( ib, name, ( ContentImpl ) timpl );
    }

    /**
     * {@inheritDoc}
     */
    public Version createScript( 
        Infobit ib, 
        String name, 
        Infobit template, 
        Map links,
        Set keywords
    ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.UPDATE );
        
        ScriptImpl impl = new ScriptImpl();
        // The template, links and keywords are stored as given, without checks.
        impl.setTemplate( template );
        impl.setLinksImpl( links );
        impl.setKeywords( keywords );
        
        return createVersion( ib, name, ( ContentImpl ) impl );
    }

    /**
     * {@inheritDoc}
     */
    public Version createSequence( 
        Infobit ib, 
        String name, 
        List elements,
        Set keywords
    ) 
    throws InfobitException, InfobitSecurityException {
        getSecurityProvider().checkPermission( ib.getAcl(), Acl.UPDATE );
        
        SequenceImpl impl = new SequenceImpl();
        // The elements list is handed to the new sequence as given; addElement and removeElement
        // each pass a freshly built copy.
        impl.setElementsImpl( elements );
        impl.setKeywords( keywords );
        
        return createVersion( ib, name, ( ContentImpl ) impl );
    }

    /**
     * {@inheritDoc}
     */
    public int countInfobits( String where )
    throws InfobitException, InfobitSecurityException {
        String resQuery = COUNT_INFOBITS + where;

        try {
            Collection col = performQuery( resQuery );

            // An empty result gives -1 rather than 0.
            if ( col.isEmpty() ) {
                return -1;
            }

            // Hibernate returns count() as an Integer, and the value from the first row is
            // returned.
            return ( ( Integer ) col.iterator().next() ).intValue();
        } catch ( Exception ex ) {
            _log.error( "error performing query: " + resQuery, ex );
            throw new InfobitException( 
                "error performing query: " + resQuery, ex 
            );
        }
    }

    /****
    ***** Methods for INTERNAL use only
    ****/
    void setAttribute( AttributeSettable settable, String name, String value )
    throws InfobitException, InfobitSecurityException {
        // The value is put into the entity's existing attribute map, so other attributes are kept
        // and an existing key is overwritten, and then the whole entity is updated. No permission
        // check is made here; the public callers check UPDATE first.
        settable.getAttributes().put (
            name, value
        );
        
        try {
            doUpdate( settable );
        } catch ( Exception ex ) {
            _log.error("error happened while setting attribute", ex);
            throw new InfobitException(
                "error happened while setting attribute", 
                ex
            );
        }
    }

    void setAttributes( AttributeSettable attributed, Map attributes )
    throws InfobitException, InfobitSecurityException {
        // Builds a fresh map of strings and skips entries with null values; for example, {size=3,
        // note=null} becomes {size="3"}.
        Map update = new HashMap();
        Iterator iter = attributes.keySet().iterator();
        
        while ( iter.hasNext() ) {
            Object attr = iter.next();
            
            if ( attributes.get( attr ) != null ) {
                update.put( attr.toString(), attributes.get( attr ).toString());
            }
        }

        // The filtered map is passed whole to the entity's setAttributes, unlike setAttribute,
        // which puts a single entry into the existing map.
        attributed.setAttributes( update );

        try {
            doUpdate( attributed );
        } catch ( Exception ex ) {
            _log.error( "error happened while setting attribute", ex);
            throw new InfobitException(
                "error happened while setting attribute", 
                ex
            );
        }
    }

    /**
     * Callers must already have checked UPDATE, and the infobit must be an InfobitImpl for the
     * cast below.
     */
    Version createVersion( 
        Infobit ib, 
        String name, 
        ContentImpl content
    )
    throws InfobitException, InfobitSecurityException {
        VersionImpl version = new VersionImpl();
        InfobitImpl ibit = ( InfobitImpl ) ib;

        version.setName( name  );
        // The author is the name reported by the security provider, and the date is the moment the
        // version is built.
        version.setAuthor( getSecurityProvider().getName() );
        version.setContent( content );
        version.setDate( new Date() );
    
        // The content and the version refer to each other, and the version is added to the
        // infobit, before anything is persisted.
        content.setVersion( version );
    
        ibit.addVersion( version );
    
        try {
            if ( _log.isDebugEnabled() ) {
                _log.debug( "creating version : " + version.getId() );
            }
            
            // The version is passed to doCreate before its content.
            doCreate( version );
        
            if ( _log.isDebugEnabled() ) {
                _log.debug( "version created: " + version.getId() );
            }
            
            doCreate( content );
            
            if ( _log.isDebugEnabled() ) {
                _log.debug( "created content" );
            }
        
            return version;
        } catch ( Exception ex ) {
            _log.error( "error happened while creation of infobit version", ex );
            throw new InfobitException(
                "error happened while creation of infobit version",
                ex
            );
        }
    }
}
