/*
 * Imports infobits, their versions and version content from an XML document by acting as a SAX
 * handler. startElement records each element's attributes and prepares the collection or text
 * buffer it needs, and characters fills that buffer. endElement hands the gathered state to
 * InfobitManager: closing an infobit creates or replaces it with its attributes and ACL, and
 * closing script, sequence, template, text or binary adds content to the version that opened
 * around it. The fields are state shared across callbacks, so the nesting of the input decides
 * which keywords, links and files reach each call. Infobits and versions are committed through the
 * SessionProvider as their elements close, and failures are reported through fatalError with the
 * current locator.
 */
package com.cyteto.infobit.app;

import com.cyteto.infobit.AclManager;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.HibernateException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.hibernate.SessionProvider;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * State lives in fields between callbacks and is not reset when a new document starts; the ACL
 * cache in particular lasts for the life of the instance.
 */
public class ImportHandler
    extends DefaultHandler
{

    // Element names of the import XML format
    // <infobit name="name" acl="acl">
    final static String INFOBIT = "infobit";

    // <attributes> <attribute name="attribute">value</attribute> </attributes>
    final static String ATTRIBUTES = "attributes";

    final static String ATTRIBUTE = "attribute";

    // <version name="V1" infobit="inf1" active="true" > </version>
    final static String VERSION = "version";

    // keywords  <keywords> <keyword> 
    final static String KEYWORDS = "keywords";

    final static String KEYWORD = "keyword";

    // links <links><link name="link" value="target"></link></links>
    final static String LINKS = "links";

    final static String LINK = "link";

    // script <script template="name"> <keywords></keywords> <links></links> </script>
    final static String SCRIPT = "script";

    /**
     * A sequence gathers the element names listed inside it and, when it closes, becomes sequence
     * content of the current version.
     */
    final static String SEQUENCE = "sequence";

    // elements <elements><element name="name"></element></elements>
    final static String ELEMENTS = "elements";

    final static String ELEMENT = "element";

    // binary <binary mime="type">
    final static String BINARY = "binary";

    // <text>content</text>
    final static String TEXT = "text";

    // <template>content</template>
    final static String TEMPLATE = "template";

    /**
     * Text of a base64 element is buffered and only decoded when the enclosing binary element
     * closes.
     */
    final static String BASE64 = "base64";

    /**
     * Starts a fresh text buffer, but no end handling is tied to this element, so its text stays
     * in the buffer for whichever element closes next.
     */
    final static String DATA = "data";

    // External file of binary
    final static String EXTERNAL = "external";

    /**
     * Root wrapper of the document; its close is only logged.
     */
    final static String INFOBITS = "infobits";

    private static Log _log = LogFactory.getLog( ImportHandler.class );

    /**
     * Taken from the current infobit element and used when that element closes.
     */
    String _infobitName;

    /**
     * Set either from the acl attribute of each infobit element or, when _useAcl is true, once
     * through setAclName.
     */
    String _aclName;

    /**
     * Base directory for external file names; every external file must resolve inside it.
     */
    String _path;
    
    /**
     * The version attributes are read when a version opens and set back to null when it closes.
     */
    String _versionName;

    String _versionAuthor;

    String _versionInfobit;

    String _versionDate;

    String _versionActive;

    String _templateName;

    /**
     * Target of the content elements nested in a version; created when the version element opens.
     */
    Infobit _currentInfobit;

    Version _currentVersion;

    /**
     * MIME type from the binary element, passed along with its decoded or external content.
     */
    String _mime;

    private InfobitManager _infobitManager;

    private AclManager _aclManager;

    private SessionProvider _sessionProvider;

    /**
     * Null until an attributes element appears inside the current infobit, and passed as it stands
     * to setAttributes.
     */
    private HashMap _attributeMap;

    /**
     * Null means no keywords; each content creator then passes an empty set instead.
     */
    private HashSet _keywordSet;

    /**
     * Maps a link name to the name of its target infobit; targets are resolved when the script
     * closes.
     */
    private HashMap _linkMap;

    /**
     * Element names in document order, resolved to infobits when the sequence closes.
     */
    private ArrayList _elementList;

    private String _currentAttributeName;

    /**
     * Null until the first text-bearing element; each startText replaces it, but it is never
     * cleared afterwards, so text between elements keeps accumulating until the next startText.
     */
    private StringBuffer _currentChars;

    private boolean base64 = false;

    /**
     * Cleared only when a version opens, so after an external element every later binary in that
     * version reads the same file.
     */
    private File _externalFile = null;

    private Locator _locator;

    /**
     * Caches ACLs by name so each is fetched from the AclManager at most once when found.
     */
    private HashMap _aclMap = new HashMap();

    /**
     * When true an existing infobit is reused; when false it is removed and created again.
     */
    private boolean _keepInfobits = false;
    
    /**
     * When true, the acl attribute of infobit elements is ignored and the preset _aclName applies
     * to all of them.
     */
    private boolean _useAcl;

    /**
     * keepInfobits is unboxed with booleanValue, so a null argument throws NullPointerException.
     */
    public ImportHandler( Boolean keepInfobits, InfobitManager infobitManager,
                          AclManager aclManager, SessionProvider sessionProvider )
    {
        setInfobitManager( infobitManager );
        setAclManager( aclManager );
        setSessionProvider( sessionProvider );
        setKeepInfobits( keepInfobits.booleanValue() );
    }

    public SessionProvider getSessionProvider()
    {
        return _sessionProvider;
    }

    public String getAclName()
    {
        return _aclName;
    }
    
    public boolean getUseAcl()
    {
        return _useAcl;
    }

    public boolean getKeepInfobits()
    {
        return _keepInfobits;
    }

    public InfobitManager getInfobitManager()
    {
        return _infobitManager;
    }

    public AclManager getAclManager()
    {
        return _aclManager;
    }

    public void setSessionProvider( SessionProvider sessionProvider )
    {
        _sessionProvider = sessionProvider;
    }

    /**
     * Paired with setUseAcl(true) to give every infobit the same ACL; without it, each infobit
     * element overwrites this value with its acl attribute.
     */
    public void setAclName( String aclName )
    {
        _aclName = aclName;
    }    
    
    public void setUseAcl( boolean useAcl )
    {
        _useAcl = useAcl;
    }
    
    /**
     * Needed before parsing any document with external elements; with a null path, external names
     * resolve against the current working directory.
     */
    public void setPath( String path )
    {
        _path = path;
    }

    public void setKeepInfobits( boolean keepInfobits )
    {
        _keepInfobits = keepInfobits;
    }

    public void setInfobitManager( InfobitManager infobitManager )
    {
        _infobitManager = infobitManager;
    }

    public void setAclManager( AclManager aclManager )
    {
        _aclManager = aclManager;
    }

    public void setDocumentLocator( Locator loc )
    {
        //
        // Save the locator, so that it can be used later for line tracking
        // when traversing nodes.
        _locator = loc;
    }

    /**
     * Only records attributes and prepares buffers; persistent work happens when the element ends,
     * except for version, which is created as soon as it opens.
     */
    public void startElement( String uri, String localName, String qName,
                              Attributes attributes )
        throws SAXException
    {
        if ( ATTRIBUTES.equals( qName ) ) {
            _attributeMap = new HashMap();
        } else if ( ATTRIBUTE.equals( qName ) ) {
            // The name is trimmed, so name=" color " is stored as "color"; a missing or blank name
            // ends the parse.
            _currentAttributeName = attributes.getValue( "name" );
            if ( _currentAttributeName == null ) {
                _log.fatal( "no attribute name specified" );
                // As inherited from DefaultHandler, fatalError throws the given exception, ending
                // the parse.
                fatalError( new SAXParseException( "no attribute name specified", _locator ) );
                return;
            }
            _currentAttributeName = _currentAttributeName.trim();
            if ( _currentAttributeName.length() == 0 ) {
                _log.fatal( "atribute name is empty" );
                fatalError( new SAXParseException( "atribute name is empty",
                    _locator ) );
                return;
            }
            startText();
        } else if ( INFOBIT.equals( qName ) ) {
            _infobitName = attributes.getValue( "name" );
            // With useAcl set, the ACL name given through setAclName is kept.
            if ( !getUseAcl() ) {
                _aclName = attributes.getValue( "acl" );
            }
            // Cleared so attributes of a previous infobit are not applied to this one.
            _attributeMap = null;
        } else if ( VERSION.equals( qName ) ) {
            _versionName = attributes.getValue( "name" );
            _versionAuthor = attributes.getValue( "author" );
            _versionInfobit = attributes.getValue( "infobit" );
            _versionDate = attributes.getValue( "date" );
            _versionActive = attributes.getValue( "active" );
            // External file and version are cleared so nothing from the previous version leaks
            // into this one.
            _externalFile = null;
            _currentVersion = null;
            // Keywords of an earlier version do not carry over into this one.
            _keywordSet = null;
            try {
                // The infobit attribute must name an infobit that already exists, for example one
                // created and committed by an earlier infobit element of the same document.
                _currentInfobit = getInfobitManager().getInfobit(
                    _versionInfobit );
                if ( _currentInfobit == null ) {
                    _log.error( "version could not load infobit "
                        + _versionInfobit );
                    fatalError( new SAXParseException(
                        "version could not load infobit " + _versionInfobit,
                        _locator ) );
                }
                // Created right away so script, sequence, template, text and binary elements
                // inside the version can attach content to it.
                _currentVersion = getInfobitManager().createVersion(
                    _currentInfobit, _versionName );
            } catch ( InfobitException ie ) {
                _log.error( "exception while loading infobit and creatting version:"
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while loading infobit " + _versionInfobit,
                    _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while loading infobit " + _versionInfobit,
                    ise );
                fatalError( new SAXParseException(
                    "exception while loading infobit " + _versionInfobit,
                    _locator ) );
            }
        } else if ( KEYWORDS.equals( qName ) ) {
            _keywordSet = new HashSet();
        } else if ( KEYWORD.equals( qName ) ) {
            startText();
        } else if ( LINKS.equals( qName ) ) {
            _linkMap = new HashMap();
        } else if ( ELEMENTS.equals( qName ) ) {
            _elementList = new ArrayList();
        } else if ( LINK.equals( qName ) ) {
            // Duplicate link names overwrite each other: link name="a" with value "x" and then
            // with value "y" leaves a mapped to "y".
            _linkMap.put( attributes.getValue( "name" ), attributes
                .getValue( "value" ) );
        } else if ( ELEMENT.equals( qName ) ) {
            _elementList.add( attributes.getValue( "name" ) );
        } else if ( SCRIPT.equals( qName ) ) {
            // Link, keyword and attribute state from an earlier script is dropped here. Links and
            // keywords used by this script must be declared inside it; the links start empty.
            _linkMap = new HashMap();
            _keywordSet = null;
            _attributeMap = null;
            _templateName = attributes.getValue( "template" );
        } else if ( SEQUENCE.equals( qName ) ) {
            // Starts a new name list; an elements wrapper inside it also starts a new list,
            // dropping any names added before it.
            _elementList = new ArrayList();
            _keywordSet = null;
            _attributeMap = null;
            _templateName = attributes.getValue( "template" );
        } else if ( TEMPLATE.equals( qName ) ) {
            startText();
        } else if ( DATA.equals( qName ) ) {
            startText();
        } else if ( BASE64.equals( qName ) ) {
            startText();
        } else if ( TEXT.equals( qName ) ) {
            startText();
        } else if ( EXTERNAL.equals( qName ) ) {
            startText();
        } else if ( BINARY.equals( qName ) ) {
            // Only the MIME type is taken here; content comes from a nested base64 or external
            // element.
            _mime = attributes.getValue( "mime" );
        }
    }

    /**
     * Replacing the buffer makes the following characters belong to this element alone; the base64
     * flag is set false here and not read elsewhere.
     */
    public void startText()
    {
        base64 = false;
        _currentChars = new StringBuffer();
    }

    /**
     * Performs the persistent work for each element using the state gathered since its start.
     */
    public void endElement( String uri, String localName, String qName )
        throws SAXException
    {
        InfobitManager manager = getInfobitManager();
        if ( ATTRIBUTE.equals( qName ) ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug( "found attribute : " + _currentAttributeName
                    + " with value: " + _currentChars.toString() );
            }
            // The value is stored untrimmed, unlike template and text content, so surrounding
            // whitespace is kept.
            _attributeMap.put( _currentAttributeName, _currentChars.toString() );
        } else if ( INFOBIT.equals( qName ) ) {
            // The ACL is resolved before the infobit is touched, so a missing ACL ends the parse
            // with nothing created or removed.
            Acl acl = getAcl( _aclName );
            if ( acl == null ) {
                _log.fatal( "did not found required ACL: " + _aclName );
                fatalError( new SAXParseException( "did not found required ACL: "
                    + _aclName, _locator ) );
            }
            try {
                if ( _log.isDebugEnabled() ) {
                    _log.debug( "retrieving infobit with name: " + _infobitName 
                        + " and acl: " + _aclName );
                }
                Infobit infobit = null;
                // With keepInfobits the existing infobit is reused and only its attributes are
                // set, so its ACL is not changed; otherwise it is removed and recreated with the
                // resolved ACL.
                if ( manager.hasInfobit( _infobitName ) ) {
                    if ( _log.isDebugEnabled() ) {
                        _log.debug( "found existing infobit with name: " + _infobitName 
                            + " and acl: " + _aclName );
                    }
                    // already exits
                    if ( getKeepInfobits() ) {
                        infobit = manager.getInfobit( _infobitName );
                    } else {
                        if ( _log.isDebugEnabled() ) {
                            _log.debug( "removing old infobit for:" + _infobitName );
                        }
                        manager.removeInfobit( _infobitName );
                    }
                }
                if ( infobit == null ) {
                    infobit = manager.createInfobit( _infobitName, acl );
                }
                // The map is null when the infobit had no attributes element.
                manager.setAttributes( infobit, _attributeMap );
                // Each infobit is committed as soon as its element closes, independently of later
                // elements.
                getSessionProvider().commit();
            } catch ( InfobitException ie ) {
                _log.error( "exception while creating infobit " + _infobitName,
                    ie );
                fatalError( new SAXParseException( "exception while creating infobit "
                    + _infobitName, _locator ) );
            } catch ( InfobitIntegrityException iie ) {
                _log.error( "exception while creating infobit " + _infobitName,
                    iie );
                fatalError( new SAXParseException( "exception while creating infobit "
                    + _infobitName, _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while creating infobit " + _infobitName,
                    ise );
                fatalError( new SAXParseException( "exception while creating infobit "
                    + _infobitName, _locator ) );
            } catch ( HibernateException he ) {
                _log.error( "exception while creating infobit " + _infobitName,
                    he );
                fatalError( new SAXParseException( "exception while creating infobit "
                    + _infobitName, _locator ) );
            }
        } else if ( VERSION.equals( qName ) ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug( "teminating version" );
            }
            // Null when an unreadable external file cleared the version, in which case activation
            // and commit are skipped.
            if ( _currentVersion != null ) {
                try {
                    // Only the presence of the active attribute is checked; its value is not read.
                    if ( _versionActive != null ) {
                        manager.setActualVersion( _currentInfobit,
                            _currentVersion );
                    }
                    getSessionProvider().commit();
                } catch ( InfobitException ie ) {
                    _log.error( "exception while creating version for infobit: "
                            + _versionInfobit, ie );
                    fatalError( new SAXParseException(
                        "exception while creating version for infobit "
                            + _versionInfobit, _locator ) );
                } catch ( InfobitSecurityException ise ) {
                    _log.error( "security exception while creating version for infobit "
                            + _versionInfobit, ise );
                    fatalError( new SAXParseException(
                        "security exception while creating version for infobit  "
                            + _versionInfobit, _locator ) );
                } catch ( HibernateException he ) {
                    _log.error( "exception while creating version infobit "
                            + _infobitName, he );
                    fatalError( new SAXParseException(
                        "exception while creating infobit " + _infobitName,
                        _locator ) );
                }
            }
            // _currentVersion is left as it is; the next version start replaces it.
            _versionName = null;
            _versionAuthor = null;
            _versionInfobit = null;
            _versionDate = null;
            _versionActive = null;
            _currentInfobit = null;
            if ( _log.isDebugEnabled() ) {
                _log.debug( "terminated version" );
            }
        } else if ( KEYWORD.equals( qName ) ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug( "create keyword: " + _currentChars.toString() );
            }
            // Needs an enclosing keywords element to have created the set; duplicate keywords
            // collapse into one entry.
            _keywordSet.add( _currentChars.toString() );
        } else if ( SCRIPT.equals( qName ) ) {
            try {
                // Each link value names an infobit: link name="next" value="page2" becomes "next"
                // mapped to the infobit page2, and a missing target ends the parse.
                HashMap linkMap = new HashMap();
                Iterator iter = _linkMap.keySet().iterator();
                while ( iter.hasNext() ) {
                    String linkName = (String)iter.next();
                    if ( _log.isDebugEnabled() ) {
                        _log.debug( "retrieving link target for: " + linkName
                            + " value: " + _linkMap.get( linkName ) );

                    }
                    Infobit linkTarget = manager
                        .getInfobit( (String)_linkMap.get( linkName ) );
                    if ( linkTarget == null ) {
                        _log.error( "did not found link target for : "
                            + _versionInfobit + " link name: " + linkName
                            + " target: " + _linkMap.get( linkName ) );
                        fatalError( new SAXParseException(
                            "did not found link target for : "
                                + _versionInfobit + " link name: " + linkName
                                + " target: " + _linkMap.get( linkName ), _locator ) );
                    }

                    linkMap.put( linkName, linkTarget );
                }
                // The template infobit is looked up by the name given on the script element.
                Infobit template = manager.getInfobit( _templateName );
                Set keywords = _keywordSet != null ? _keywordSet : Collections.EMPTY_SET;
                manager.createScript( _currentVersion, template, linkMap,
                    keywords, Collections.EMPTY_MAP );
            } catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ise );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            }
        } else if ( SEQUENCE.equals( qName ) ) {
            try {
                // Targets are added in the order the element names appeared, keeping the sequence
                // order of the document.
                ArrayList elementList = new ArrayList();
                for ( int i = 0; i < _elementList.size(); i++ ) {
                    String elementName = (String)_elementList.get( i );
                    if ( _log.isDebugEnabled() ) {
                        _log.debug( "retrieving element target for: "
                            + elementName );
                    }
                    Infobit elementTarget = manager.getInfobit( elementName );
                    if ( elementTarget == null ) {
                        _log.error( "did not found element target for : "
                            + _versionInfobit + " element " + elementName );
                        fatalError( new SAXParseException(
                            "did not found link target for : "
                                + _versionInfobit + " element: " + elementName,
                            _locator ) );
                    }

                    elementList.add( elementTarget );
                }
                Set keywords = _keywordSet != null ? _keywordSet : Collections.EMPTY_SET;
                manager.createSequence( _currentVersion, elementList, keywords,
                    Collections.EMPTY_MAP );
            } catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ise );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            }
        } else if ( TEMPLATE.equals( qName ) ) {
            try {
                // Template content is trimmed, so surrounding whitespace and newlines are dropped.
                manager.createTemplate( _currentVersion, _currentChars
                    .toString().trim() );
            } catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ise );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            }
        } else if ( TEXT.equals( qName ) ) {
            try {
                Set keywords = _keywordSet != null ? _keywordSet : Collections.EMPTY_SET;
                // Text content is trimmed and tagged with the keywords declared in this version,
                // or none.
                manager.createText( _currentVersion, _currentChars.toString()
                    .trim(), keywords, Collections.EMPTY_MAP );
            } catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ise );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            }
        } else if ( BINARY.equals( qName ) ) {
            try {
                Set keywords = _keywordSet != null ? _keywordSet : Collections.EMPTY_SET;
                // An external element seen earlier in this version takes precedence over buffered
                // base64 text.
                if ( _externalFile != null ) {
                    if ( _log.isDebugEnabled() ) {
                        _log.debug( "processing external file: " + _externalFile );
                    }
                    // An unreadable path or one that is not a regular file only logs a warning;
                    // clearing the version makes its closing element skip activation and commit
                    // while the parse continues.
                    if ( !_externalFile.canRead() || !_externalFile.isFile() ) {
                        _currentVersion = null;
                        _log.warn( "can not read external file for infobit: " 
                            + _currentInfobit.getName() + " file: " + _externalFile );
                    } else {
                        FileInputStream fis = new FileInputStream( _externalFile );
                        manager.createBinary( _currentVersion, fis, _mime, 
                            keywords, Collections.EMPTY_MAP );
                    }
                } else {
                    if ( _log.isDebugEnabled() ) {
                        _log.debug( "got amount of bytes: " + _currentChars.length() );
                        _log.debug( "current characters: " + _currentChars );
                        _log.debug( "decoded size: " + Base64.decodeBase64( _currentChars.toString().getBytes() ).length );
                    }
                    // The buffer holds everything since the base64 element started, including any
                    // text between its close and the binary close, and is decoded with
                    // commons-codec Base64.
                    manager.createBinary( _currentVersion, Base64.decodeBase64( _currentChars.toString().getBytes() ), _mime,
                        keywords, Collections.EMPTY_MAP );
                }
            } catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            } catch ( FileNotFoundException ie ) {
                _log.error( "exception while creating content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating content for "
                        + _versionInfobit, _locator ) );
            } catch ( IOException ie ) {
                _log.error( "exception while creating content for "
                    + _versionInfobit, ie );
                fatalError( new SAXParseException(
                    "exception while creating content for "
                        + _versionInfobit, _locator ) );
            } catch ( InfobitSecurityException ise ) {
                _log.error( "exception while creating script content for "
                    + _versionInfobit, ise );
                fatalError( new SAXParseException(
                    "exception while creating script content for "
                        + _versionInfobit, _locator ) );
            }
        } else if ( EXTERNAL.equals( qName ) ) {
            // The name is trimmed and resolved relative to _path, so "img/a.png" with path
            // "/data/import" becomes /data/import/img/a.png.
            String externalName = _currentChars.toString().trim();
            File externalFile = new File( _path, externalName );
            try {
                // A name such as "../secret" resolves outside the base and ends the parse.
                if ( isInsideBase( new File( _path != null ? _path : "" ), externalFile ) ) {
                    _externalFile = externalFile;
                } else {
                    _log.error( "external file is outside of import path: "
                        + externalName );
                    fatalError( new SAXParseException(
                        "external file is outside of import path: "
                            + externalName, _locator ) );
                }
            } catch ( IOException ioe ) {
                _log.error( "can not resolve external file: " + externalName, ioe );
                fatalError( new SAXParseException(
                    "can not resolve external file: " + externalName, _locator ) );
            }
        }
        // A separate check after the main chain; closing the root element only logs.
        if ( INFOBITS.equals( qName ) ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug( "terminated infobits" );
            }
        }
    }

    /**
     * SAX may deliver one text node in several calls, so chunks are appended; text outside any
     * buffered element is dropped while the buffer is null.
     */
    public void characters( char chars[], int offset, int len )
        throws SAXException
    {
        if ( _currentChars != null ) {
            _currentChars.append( chars, offset, len );
        }
    }

    /**
     * Canonical paths remove ".." and follow symbolic links before comparing; the trailing
     * separator keeps base /data/import from accepting /data/import2/x, and a file equal to the
     * base itself is rejected.
     */
    private static boolean isInsideBase( File base, File file )
        throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if ( !basePath.endsWith( File.separator ) ) {
            basePath = basePath + File.separator;
        }
        return filePath.startsWith( basePath );
    }

    /**
     * Returns a cached ACL or fetches it; a lookup that throws yields null and is not cached, and
     * a null result is stored as null and therefore looked up again next time.
     */
    Acl getAcl( String aclname )
    {
        Acl acl = (Acl)_aclMap.get( aclname );
        if ( acl == null ) {
            try {
                acl = getAclManager().getAcl( aclname );
            } catch ( Exception ex ) {
                _log.error( "error while looking for acl:" + aclname, ex );
                return null;
            }
            _aclMap.put( aclname, acl );
        }
        return acl;
    }

}
