/*
 * Imports infobits and their versions from an XML stream as a SAX handler. startElement collects
 * names, attribute maps, keyword sets, link maps and element lists into fields, and characters
 * gathers element text into one shared buffer. endElement turns that collected state into
 * InfobitManager calls and flushes the InfobitPool after each infobit and each version. A version
 * element loads an existing infobit by name, and the content element inside it (script, sequence,
 * template, text or binary) creates the version that the version end then annotates and may
 * activate. setPath, setUseAcl, setAclName and setKeepInfobits must be called before parsing
 * starts; every failure goes through fatalError, which DefaultHandler implements by throwing the
 * exception and so ends the parse.
 */
package com.cyteto.infobit.app;

import com.cyteto.infobit.AclManager;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ImportHandler
    extends DefaultHandler {

    /**
     * Element names are compared only with qName in startElement and endElement; uri and localName
     * are ignored, so a name written with a namespace prefix matches none of them.
     */
    static final String INFOBIT = "infobit";
    static final String ATTRIBUTES = "attributes";
    static final String ATTRIBUTE = "attribute";
    static final String VERSION = "version";
    static final String KEYWORDS = "keywords";
    static final String KEYWORD = "keyword";
    static final String LINKS = "links";
    static final String LINK = "link";
    static final String SCRIPT = "script";
    static final String SEQUENCE = "sequence";
    static final String ELEMENTS = "elements";
    static final String ELEMENT = "element";
    static final String BINARY = "binary";
    static final String TEXT = "text";
    static final String TEMPLATE = "template";
    /**
     * The base64 and data elements only start a fresh text buffer and have no end handling; the
     * enclosing binary element reads their text at its own end.
     */
    static final String BASE64 = "base64";
    static final String DATA = "data";
    static final String EXTERNAL = "external";
    /**
     * The infobits root element only produces a debug message at its end.
     */
    static final String INFOBITS = "infobits";



    private static Log _log = LogFactory.getLog( ImportHandler.class );


    /**
     * _infobitName and _aclName are read at infobit start and used at infobit end; _path is the
     * base directory against which external file names are resolved and checked.
     */
    String _infobitName, _aclName, _path;
    /**
     * Version attributes stay as raw strings from version start to version end; _versionActive is
     * only tested for null, never parsed.
     */
    String _versionName, _versionAuthor, _versionInfobit, _versionDate, _versionActive;
    String _templateName;
    /**
     * _currentInfobit is loaded at version start and receives the content, while _currentVersion
     * is set by the end of a content element and consumed at version end.
     */
    Infobit _currentInfobit;
    Version _currentVersion;
    String _mime;

    private InfobitManager _infobitManager;
    private AclManager _aclManager;

    /**
     * These collections are created when their container element starts; null means the element
     * did not occur in the current scope, and for keywords that becomes an empty set when content
     * is created.
     */
    private HashMap _attributeMap;
    private HashSet _keywordSet;
    private HashMap _linkMap;
    private ArrayList _elementList;

    private String _currentAttributeName;
    /**
     * Shared text buffer: startText replaces it, characters appends to it, and whichever element
     * ends next reads it.
     */
    private StringBuffer _currentChars;
    private boolean base64 = false;

    /**
     * Set at the end of an external element, consumed by the end of the enclosing binary element
     * and cleared at each version start.
     */
    private File _externalFile = null;
    private Locator _locator;

    /**
     * Cache of ACLs by name, so each distinct ACL name is normally fetched from the AclManager
     * only once per handler.
     */
    private HashMap _aclMap = new HashMap();

    /**
     * When true, an infobit that already exists is reused; when false, it is removed and created
     * again.
     */
    private boolean _keepInfobits = false;
    private boolean _keepHistory = false;
    /**
     * When true, the acl attribute of infobit elements is ignored and the name given to setAclName
     * applies to every imported infobit.
     */
    private boolean _useAcl;
    private InfobitPool _infobitPool;



    /**
     * Both managers are taken from the pool once, here; the setters can later replace them
     * independently of the pool.
     */
    public ImportHandler( InfobitPool infobitPool ) {
        setInfobitPool( infobitPool );
        setInfobitManager( infobitPool.getInfobitManager() );
        setAclManager( infobitPool.getAclManager() );
    }



    public InfobitPool getInfobitPool() {
        return _infobitPool;
    }

    public String getAclName() {
        return _aclName;
    }

    public boolean getUseAcl() {
        return _useAcl;
    }


    public boolean getKeepInfobits() {
        return _keepInfobits;
    }



    public boolean getKeepHistory() {
        return _keepHistory;
    }



    public InfobitManager getInfobitManager() {
        return _infobitManager;
    }



    public AclManager getAclManager() {
        return _aclManager;
    }



    public void setInfobitPool( InfobitPool infobitPool ) {
        _infobitPool = infobitPool;
    }



    public void setAclName( String aclName ) {
        _aclName = aclName;
    }



    public void setUseAcl( boolean useAcl ) {
        _useAcl = useAcl;
    }



    public void setPath( String path ) {
        _path = path;
    }


    public void setKeepInfobits( boolean keepInfobits ) {
        _keepInfobits = keepInfobits;
    }


    public void setKeepHistory( boolean keepHistory ) {
        _keepHistory = keepHistory;
    }



    public void setInfobitManager( InfobitManager infobitManager ) {
        _infobitManager = infobitManager;
    }



    public void setAclManager( AclManager aclManager ) {
        _aclManager = aclManager;
    }



    /**
     * The parser supplies the locator before the first event; every SAXParseException built here
     * carries it so the error reports its position in the input.
     */
    public void setDocumentLocator( Locator loc ) {
        _locator = loc;
    }


    /**
     * Apart from the infobit lookup at version start, this method only prepares state; all writes
     * to the manager happen in endElement.
     */
    public void startElement( String uri, String localName, String qName, Attributes attributes )
        throws SAXException {

        if ( ATTRIBUTES.equals( qName ) ) {
            _attributeMap = new HashMap();
        }


        else if ( ATTRIBUTE.equals( qName ) ) {

            // An attribute needs a name that is not blank after trimming, so name="  " is rejected
            // just as a missing name is; its value is gathered as text.
            _currentAttributeName = attributes.getValue( "name" );
            if ( _currentAttributeName == null ) {

                _log.fatal( "no attribute name specified" );
                fatalError( new SAXParseException( "no attribute name specified", _locator ) );
                return;
            }
            _currentAttributeName = _currentAttributeName.trim();
            if ( _currentAttributeName.length() == 0 ) {

                _log.fatal( "atribute name is empty" );
                fatalError( new SAXParseException( "atribute name is empty", _locator ) );
                return;
            }

            startText();
        }


        else if ( INFOBIT.equals( qName ) ) {

            _infobitName = attributes.getValue( "name" );
            // With useAcl set, _aclName keeps the value from setAclName. Clearing the attribute
            // map means an infobit without an attributes element is created with a null map.
            if ( !getUseAcl() )
                _aclName = attributes.getValue( "acl" );

            _attributeMap = null;
        }


        else if ( VERSION.equals( qName ) ) {

            _versionName = attributes.getValue( "name" );
            _versionAuthor = attributes.getValue( "author" );
            _versionInfobit = attributes.getValue( "infobit" );
            _versionDate = attributes.getValue( "date" );
            _versionActive = attributes.getValue( "active" );

            // These are reset at every version start. Without this, an external file, content,
            // keywords or attributes from the previous version would leak into this one. Version
            // end only applies attributes and activation when a content element actually produced
            // _currentVersion.
            _externalFile = null;
            _currentVersion = null;
            _keywordSet = null;
            _attributeMap = null;


            try {
                // The version's infobit attribute must name an infobit that already exists, so
                // infobit elements have to come before the versions that refer to them.
                _currentInfobit = getInfobitManager().getInfobit( _versionInfobit );
                if ( _currentInfobit == null ) {
                    _log.error( "version could not load infobit "+_versionInfobit );
                    fatalError( new SAXParseException( "version could not load infobit "+_versionInfobit, _locator ) );
                }
            }
            catch ( InfobitException ie) {
                _log.error( "exception while loading infobit "+_versionInfobit, ie );
                fatalError( new SAXParseException( "exception while loading infobit "+_versionInfobit, _locator ) );
            }
            catch ( InfobitSecurityException ise) {
                _log.error( "exception while loading infobit "+_versionInfobit, ise );
                fatalError( new SAXParseException( "exception while loading infobit "+_versionInfobit, _locator ) );
            }

        }



        else if ( KEYWORDS.equals( qName ) ) {
            // Keywords go into a set, so a keyword repeated within one version is kept once.
            _keywordSet = new HashSet();
        }



        else if ( KEYWORD.equals( qName ) ) {
            startText();
        }



        else if ( LINKS.equals( qName ) ) {
            _linkMap = new HashMap();
        }



        else if ( ELEMENTS.equals( qName ) ) {
            _elementList = new ArrayList();
        }



        else if ( LINK.equals( qName ) ) {
            // Needs a map from a script or links start; a link name given twice keeps the later
            // value.
            _linkMap.put( attributes.getValue( "name" ), attributes.getValue( "value" ) );
        }



        else if ( ELEMENT.equals( qName ) ) {
            // Needs a list from a sequence or elements start; order is kept and duplicates stay,
            // so one infobit can appear twice in a sequence.
            _elementList.add( attributes.getValue( "name" ) );
        }



        else if ( SCRIPT.equals( qName ) ) {
            // A script uses links, keywords and attributes, so their collections are cleared here.
            // Keywords and attributes are filled again only if their element follows; the links
            // start empty, for a script without a links element.
            _linkMap = new HashMap();
            _keywordSet = null;
            _attributeMap = null;
            _templateName = attributes.getValue( "template" );
        }



        else if ( SEQUENCE.equals( qName ) ) {
            // A sequence is prepared the same way as a script: keywords or attributes given before
            // it inside the version are discarded.
            _elementList = new ArrayList();
            _keywordSet = null;
            _attributeMap = null;
            _templateName = attributes.getValue( "template" );
        }



        else if ( TEMPLATE.equals( qName ) ) {
            startText();
        }



        else if ( DATA.equals( qName ) ) {
            startText();
        }



        else if ( BASE64.equals( qName ) ) {
            startText();
        }



        else if ( TEXT.equals( qName ) ) {
            startText();
        }



        else if ( EXTERNAL.equals( qName ) ) {
            startText();
        }



        else if ( BINARY.equals( qName ) ) {
            // The MIME type is stored when binary starts and passed unchanged to createBinary at
            // its end.
            _mime = attributes.getValue( "mime" );
        }

    }



    /**
     * Starts a new buffer so that text from an earlier element cannot run into the next one.
     */
    public void startText() {
        base64 = false;
        _currentChars = new StringBuffer();
    }



    /**
     * A content element's end creates the version, and the version's end applies attributes and
     * activation, so the content element must close inside its version.
     */
    public void endElement( String uri, String localName, String qName )
        throws SAXException {

        InfobitManager manager = getInfobitManager();




        if ( ATTRIBUTE.equals( qName ) ) {
            if (_log.isDebugEnabled())
                _log.debug( "found attribute : "+_currentAttributeName+" with value: "+_currentChars.toString() );
            // The value is stored untrimmed, and an attribute name repeated in the same map keeps
            // the last value.
            _attributeMap.put( _currentAttributeName, _currentChars.toString() );
        }



        else if ( INFOBIT.equals( qName ) ) {

            // The ACL is resolved by name through the cache; an unknown name aborts the import
            // before any infobit is changed.
            Acl acl = getAcl( _aclName );
            if ( acl == null ) {
                _log.fatal( "did not found required ACL: "+_aclName );
                fatalError( new SAXParseException( "did not found required ACL: "+_aclName, _locator ) );
            }

            try {

                if ( _log.isDebugEnabled() )
                    _log.debug( "retrieving infobit with name: "+_infobitName+" and acl: "+_aclName );

                Infobit infobit = null;

                // An existing infobit is either kept, so its versions stay, or removed and created
                // again with the ACL now in effect.
                if ( manager.hasInfobit( _infobitName ) ) {

                    if ( _log.isDebugEnabled() )
                        _log.debug( "found existing infobit with name: "+_infobitName+" and acl: "+_aclName );

                    if ( getKeepInfobits() )
                        infobit = manager.getInfobit( _infobitName );

                    else {
                        if ( _log.isDebugEnabled() ) _log.debug( "removing old infobit for:"+_infobitName );
                        manager.removeInfobit( _infobitName );
                    }
                }

                if ( infobit == null ) {
                    infobit = manager.createInfobit( _infobitName, acl );
                }

                // Attributes are written and the pool flushed at once, so later version elements
                // can load this infobit by name.
                manager.setAttributes( infobit, _attributeMap );
                getInfobitPool().flush();

            }
            catch ( InfobitException ie ) {
                _log.error( "exception while creating infobit "+_infobitName, ie );
                fatalError( new SAXParseException( "exception while creating infobit "+_infobitName, _locator ) );
            }
            catch ( InfobitIntegrityException iie ) {
                _log.error( "exception while creating infobit "+_infobitName, iie );
                fatalError( new SAXParseException( "exception while creating infobit "+_infobitName, _locator ) );
            }
            catch (InfobitSecurityException ise) {
                _log.error( "exception while creating infobit "+_infobitName, ise  );
                fatalError( new SAXParseException( "exception while creating infobit "+_infobitName, _locator ) );
            }
        }



        else if ( VERSION.equals( qName ) ) {
            if ( _log.isDebugEnabled() ) _log.debug( "teminating version" );
            // Without content, for example when an external file could not be read, the version
            // end skips attributes and activation.
            if ( _currentVersion != null ) {
                try {
                    // A version without an attributes element keeps its content's attributes empty.
                    if ( _attributeMap != null )
                        manager.setAttributes( _currentVersion.getContent(), _attributeMap );

                    // Any value of active, even "false", makes this version the actual one.
                    if ( _versionActive != null )
                        manager.setActualVersion( _currentInfobit, _currentVersion );

                    getInfobitPool().flush();
                }
                catch ( InfobitException ie ) {
                    _log.error( "exception while creating version for infobit: "+_versionInfobit, ie );
                    fatalError( new SAXParseException( "exception while creating version for infobit "+_versionInfobit, _locator ) );
                }
                catch (InfobitSecurityException ise) {
                    _log.error( "security exception while creating version for infobit "+_versionInfobit, ise );
                    fatalError( new SAXParseException( "security exception while creating version for infobit  "+_versionInfobit, _locator ) );
                }
            }
            // The version fields are cleared; _currentVersion stays set until the next version
            // starts.
            _versionName = null;
            _versionAuthor = null;
            _versionInfobit = null;
            _versionDate = null;
            _versionActive = null;
            _currentInfobit = null;
            if ( _log.isDebugEnabled() ) _log.debug( "terminated version" );
        }



        else if ( KEYWORD.equals( qName ) ) {
            if ( _log.isDebugEnabled() )
                _log.debug( "create keyword: "+_currentChars.toString() );
            // Needs a keyword set from an enclosing keywords element; the keyword text is not
            // trimmed.
            _keywordSet.add( _currentChars.toString() );
        }



        else if ( SCRIPT.equals( qName ) ) {

            try {

                // Each link name is mapped to the infobit named by its value, so a target must
                // already exist; one missing target aborts the import.
                HashMap linkMap = new HashMap();

                Iterator iter = _linkMap.keySet().iterator();
                while ( iter.hasNext() ) {
                    String linkName = (String) iter.next();

                    if ( _log.isDebugEnabled() )
                        _log.debug( "retrieving link target for: "+linkName+" value: "+_linkMap.get( linkName ) );
                    Infobit linkTarget = manager.getInfobit( (String ) _linkMap.get( linkName ) );
                    if ( linkTarget == null ) {
                        _log.error( "did not found link target for : "+_versionInfobit+" link name: "+linkName+" target: "+_linkMap.get( linkName ) );
                        fatalError( new SAXParseException( "did not found link target for : "+_versionInfobit+" link name: "+linkName+" target: "+_linkMap.get( linkName ), _locator ) );
                    }
                    linkMap.put( linkName, linkTarget );
                }

                // The template is looked up by the script's template attribute and passed on
                // without the null check that link targets get.
                Infobit template = manager.getInfobit( _templateName );

                // A missing keywords element gives the script an empty keyword set.
                Set keywords = ( _keywordSet != null ? _keywordSet : Collections.EMPTY_SET );

                _currentVersion = manager.createScript( _currentInfobit, _versionName, template, linkMap, keywords );
            }
            catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating script content for "+_versionInfobit, _locator ) );
            }
            catch ( InfobitSecurityException ise) {
                _log.error( "exception while creating script content for "+_versionInfobit,ise );
                fatalError( new SAXParseException( "exception while creating script content for "+_versionInfobit, _locator ) );
            }
        }



        else if ( SEQUENCE.equals( qName ) ) {

            try {

                ArrayList elementList = new ArrayList();

                // Element targets are resolved in document order, so the sequence keeps the order
                // of its element entries.
                for ( int i = 0; i < _elementList.size(); i++ ) {
                    String elementName = (String ) _elementList.get( i );

                    if ( _log.isDebugEnabled() )
                        _log.debug( "retrieving element target for: "+elementName );
                    Infobit elementTarget = manager.getInfobit( elementName );
                    if ( elementTarget == null ) {
                        _log.error( "did not found element target for : "+_versionInfobit+" element "+elementName );
                        fatalError( new SAXParseException( "did not found link target for : "+_versionInfobit+" element: "+elementName, _locator ) );
                    }
                    elementList.add( elementTarget );
                }

                Set keywords = ( _keywordSet != null ? _keywordSet : Collections.EMPTY_SET );

                // The message for this failure names script content although the content is a
                // sequence.
                _currentVersion = manager.createSequence( _currentInfobit, _versionName, elementList, keywords );
            }
            catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating script content for "+_versionInfobit, _locator ) );
            }
            catch ( InfobitSecurityException ise) {
                _log.error( "exception while creating script content for "+_versionInfobit,ise );
                fatalError( new SAXParseException( "exception while creating script content for "+_versionInfobit, _locator ) );
            }
        }



        else if ( TEMPLATE.equals( qName ) ) {
            try {
                // A template is created from its raw text and no keywords, even when a keywords
                // element occurred.
                _currentVersion = manager.createTemplate( _currentInfobit, _versionName, _currentChars.toString() );
            }
            catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating script content for "+_versionInfobit, _locator ) );
            }
            catch ( InfobitSecurityException ise) {
                _log.error( "exception while creating script content for "+_versionInfobit,ise );
                fatalError( new SAXParseException( "exception while creating script content for "+_versionInfobit, _locator ) );
            }
        }



        else if ( TEXT.equals( qName ) ) {
            try {

                Set keywords = ( _keywordSet != null ? _keywordSet : Collections.EMPTY_SET );
                _currentVersion = manager.createText( _currentInfobit, _versionName, _currentChars.toString(), keywords );

            }
            catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating script content for "+_versionInfobit, _locator ) );
            }
            catch ( InfobitSecurityException ise) {
                _log.error( "exception while creating script content for "+_versionInfobit,ise );
                fatalError( new SAXParseException( "exception while creating script content for "+_versionInfobit, _locator ) );
            }
        }



        else if ( BINARY.equals( qName ) ) {

            try {

                Set keywords = ( _keywordSet != null ? _keywordSet : Collections.EMPTY_SET );

                // An external file set earlier in this version takes precedence over any inline
                // text in the binary element.
                if ( _externalFile != null ) {

                    if ( _log.isDebugEnabled() )
                        _log.debug( "processing external file: "+_externalFile );

                    // A file that is missing, unreadable or a directory only causes a warning: the
                    // version gets no content and the import continues.
                    if ( _externalFile.canRead() && _externalFile.isFile() ) {
                        FileInputStream fis = new FileInputStream( _externalFile );
                        _currentVersion = manager.createBinary( _currentInfobit, _versionName, fis, _mime, keywords );
                    }
                    else {
                        _currentVersion = null;
                        _log.warn( "can not read external file for infobit: "+_currentInfobit.getName()+" file: "+_externalFile  );
                    }
                }

                else {

                    if ( _log.isDebugEnabled() ) {
                        _log.debug( "got amount of bytes: "+_currentChars.length() );
                        _log.debug( "current characters: "+_currentChars );
                        _log.debug( "decoded size: "+Base64.decodeBase64( _currentChars.toString().getBytes() ).length );
                    }

                    // Inline content is Base64 text, so, for example, 8 Base64 characters without
                    // padding decode to 6 bytes before createBinary stores them.
                    _currentVersion = manager.createBinary( _currentInfobit, _versionName, Base64.decodeBase64( _currentChars.toString().getBytes() ), _mime, keywords  );
                }
            }
            catch ( InfobitException ie ) {
                _log.error( "exception while creating script content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating script content for "+_versionInfobit, _locator ) );
            }
            catch ( FileNotFoundException ie ) {
                _log.error( "exception while creating content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating content for "+_versionInfobit, _locator ) );
            }
            catch ( IOException ie ) {
                _log.error( "exception while creating content for "+_versionInfobit, ie );
                fatalError( new SAXParseException("exception while creating content for "+_versionInfobit, _locator ) );
            }
            catch ( InfobitSecurityException ise) {
                _log.error( "exception while creating script content for "+_versionInfobit,ise );
                fatalError( new SAXParseException( "exception while creating script content for "+_versionInfobit, _locator ) );
            }
        }



        else if ( EXTERNAL.equals( qName ) ) {
            // The trimmed text is a file name relative to _path; a name such as "../x" is rejected
            // when its canonical form leaves the import directory.
            File externalFile = new File( _path, _currentChars.toString().trim() );
            try {
                if ( !isInsidePath( externalFile ) ) {
                    _log.error( "external file is outside of import path: "+externalFile );
                    fatalError( new SAXParseException( "external file is outside of import path: "+externalFile, _locator ) );
                    return;
                }
            }
            catch ( IOException ioe ) {
                _log.error( "exception while resolving external file: "+externalFile, ioe );
                fatalError( new SAXParseException( "exception while resolving external file: "+externalFile, _locator ) );
                return;
            }
            _externalFile = externalFile;
        }

        if ( INFOBITS.equals( qName  ) ) {
            if ( _log.isDebugEnabled() ) _log.debug( "terminated infobits" );
        }

    }



    /**
     * Compares canonical paths, so "." and ".." are resolved first. With _path "/imp",
     * "/imp/a/../b" becomes "/imp/b" and passes, while "/imp2/b" fails because the prefix is
     * "/imp/". A null _path means the current directory.
     */
    private boolean isInsidePath( File file )
        throws IOException {
        String basePath = new File( _path == null ? "" : _path ).getCanonicalPath();
        if ( !basePath.endsWith( File.separator ) )
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith( basePath );
    }



    /**
     * All text is appended to the current buffer, including whitespace between elements; it
     * reaches no element because every text element begins with startText.
     */
    public void characters( char[] chars, int offset, int len )
        throws SAXException {
        if ( _currentChars != null )
            _currentChars.append( chars, offset, len );
    }



    /**
     * Returns null when the lookup throws, which the infobit end treats as a missing ACL.
     */
    Acl getAcl( String aclname ) {

        Acl acl = (Acl) _aclMap.get( aclname );

        if ( acl == null ) {

            try {
                acl = getAclManager().getAcl( aclname );
            }
            catch ( Exception ex ) {
                _log.error( "error while looking for acl:"+aclname, ex );
                return null;
            }

            // A null ACL is stored too, but the null check above repeats the lookup for that name
            // next time.
            _aclMap.put( aclname, acl );
        }
        return acl;
    }

}
