package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.external.ImportMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class for SAX InfobitCollection parser.
 */

class InfobitParser extends DefaultHandler {


    /*
     * Logging
     */

    private final static Log _log = LogFactory.getLog( InfobitParser.class );


    /*
     * Attributes.
     */

    private InfobitDictionary _dictionary;
    /**
     * Receives one ImportMessage per reported problem through error(), so a malformed document
     * produces diagnostics rather than a thrown exception.
     */
    private ImportDiagnostics _diagnostics;
    /**
     * Nodes are appended in the order their elements start: an infobit node, then its
     * actual-version node if one is declared, then one content node per version. buildTree does
     * not clear this list, so nodes from successive parses accumulate.
     */
    private List _bufferNodes = new ArrayList();

    /**
     * Used as a stack of ElementHandler. Index 0 holds the RootDocHandler placed by buildTree, and
     * the last entry handles the innermost open element, so the size is the element depth plus
     * one.
     */
    private List _elementHandlers = new ArrayList();

    /**
     * Supplied by the SAX parser before any content events; it stays null if the parser provides
     * no locator, and saveLocation then keeps the previous values.
     */
    private Locator _locator;
    /**
     * Line and column of the latest start or end event, or of a SAXParseException. The SAX value
     * -1 (unknown) is stored as is and mapped to 0 only inside error().
     */
    private int _currentLine;
    private int _currentColumn;
    /**
     * Starts as the value given to setSystemID, is used as the InputSource system id, and is then
     * overwritten by the locator's system id on each element event.
     */
    private String _systemID;




    /**
     * Construction.
     */

    InfobitParser( ImportDiagnostics diag, InfobitDictionary dict ) {
        // The dictionary can still be replaced through setDictionary before buildTree is called.
        _diagnostics = diag;
        _dictionary = dict;
    }



    /*
     * Overridden from DefaultHandler.
     */

    public void setDocumentLocator( Locator loc ) {
        // Only the reference is kept; the position is read later through it in saveLocation.
        _locator = loc;
    }



    /*
     * Overridden from DefaultHandler.
     */

    public void startElement( String namespaceURI, String localName, String qName,
                              Attributes atts ) throws SAXException {
        _log.trace( "startElement: enter; localName: " + localName + " qName: " + qName );
        // The location is sampled before dispatching, so any node, edge or error created while
        // handling this element carries the position of its start tag.
        saveLocation();

        // An empty stack means buildTree did not seed the root handler. This is treated as a
        // programming error and thrown, not recorded as a diagnostic.
        int n = _elementHandlers.size();
        if ( n == 0 ) {
        
            String m = "Failed assertion: empty handler stack";
            _log.fatal( m );
            throw new RuntimeException( m );
        } else {

            // The parent's handler decides whether the child is allowed. qName is used because the
            // factory is not namespace-aware, so it holds the element name exactly as written.
            ElementHandler tos = ( ElementHandler ) _elementHandlers.get( n - 1 );
            ElementHandler next = tos.start( qName );

            // A rejected child is reported once, and an ErrorHandler is pushed so that its whole
            // subtree is consumed and the later end events still pop a matching entry.
            if ( next == null ) {
            
                String m = "unexpected element: " + qName;
                error( m );
                next = new ErrorHandler();
            }

            // A failed init has already reported its own error, so no second message is made here.
            // The parent still holds the handler it created, so the parent's end() runs as usual
            // when the ErrorHandler is popped.
            if ( !next.init( atts ) )
                next = new ErrorHandler();

            // Something is pushed for every start tag, even on error, because endElement pops
            // exactly one entry per end tag.
            _elementHandlers.add( next );
        }
    }



    /*
     * Overridden from DefaultHandler.
     */

    public void endElement( String namespaceURI, String localName, String qName )
        throws SAXException {

        _log.trace( "endElement: enter: qName: " + qName );
        saveLocation();

        int n = _elementHandlers.size();
        // With fewer than two entries only the root is left, so an end tag arrived without a
        // matching start. This is thrown as a programming error.
        if ( n < 2 ) {
            String m = "Failed assertion: no element open";
            _log.error( m );
            throw new RuntimeException( m );
        } else {

            boolean success = true;
            ElementHandler closed =
                ( ElementHandler ) _elementHandlers.remove( n - 1 );

            // complete() lets the closing handler finish its own work, such as flushing text or
            // ending decoding, before the parent reads its results.
            success = closed.complete();

            // After the pop, index n - 2 is the parent of the element that just closed.
            ElementHandler tos = ( ElementHandler ) _elementHandlers.get( n - 2 );
            // Because && short-circuits, the parent's end() is skipped when complete() failed. For
            // example, a decoding error in DataHandler.complete means BinaryContentHandler.end
            // does not run for that data element.
            success = success && tos.end();

            _log.trace( "endElement: exit" );
        }
    }



    /*
     * Overridden from DefaultHandler.
     */

    public void characters( char [] ch, int start, int length )
        throws SAXException {

        // Text goes to the innermost element's handler, and the location is not resampled, so
        // errors here carry the position of the last tag. When a validating parser has a DTD
        // declaring element-only content, it reports whitespace between such elements through
        // ignorableWhitespace, which DefaultHandler ignores, so indentation does not reach the
        // default characters() error.
        int n = _elementHandlers.size();
        ElementHandler tos = ( ElementHandler ) _elementHandlers.get( n - 1 );
        tos.characters( ch, start, length );
    }



    /*
     * Overridden from DefaultHandler.
     */

    public InputSource resolveEntity( String publicId, String systemId )
        throws SAXException, IOException {

        InputSource input = null;
        // A relative or unknown-scheme system id makes this constructor throw
        // MalformedURLException, an IOException, which leaves parse and is reported by buildTree
        // as an IO error.
        URL systemUrl = new URL( systemId );

        // entities from the vendor host are served from bundled resources
        if ( systemUrl.getHost().equals( "www.dtd-vendor.example" ) )
        {
            // The URL path is used as the resource name, so a path starting with a slash is looked
            // up from the classpath root and not relative to this class's package.
            String path = systemUrl.getPath();
            InputStream stream = getClass().getResourceAsStream( path );
            if ( stream != null )
            {
                input = new InputSource( stream );
                // Using the resource path as system id gives relative references inside the entity
                // a base to resolve against and names the entity in error positions.
                input.setSystemId( path );
            }
        }

        // Reached for any other host, and also when the vendor-host resource is not bundled.
        if ( input == null ) {
        
            // Null lets the parser open the system id itself.
            input = super.resolveEntity( publicId, systemId );
            // The system id is attached only when the inherited resolver produced an input source.
            if ( input != null )
                input.setSystemId( systemId );
        }

        
        return input;
    }



    /**
     * Get list of buffer nodes.
     */

    List getBufferNodes() {
        // Returns the live list, not a copy, so the caller sees every node appended during
        // buildTree.
        return _bufferNodes;
    }



    /**
     * Set dictionary.
     */

    void setDictionary( InfobitDictionary dictionary ) {
        // ScriptHandler and InfobitHandler use the dictionary while elements are being parsed, so
        // a replacement must be set before buildTree.
        _dictionary = dictionary;
    }



    /**
     * Set system ID for error reporting.
     */

    void setSystemID( String s ) {
        // Must be called before buildTree, because the value becomes the document's system id and
        // the source name in messages until the locator overrides it.
        _systemID = s;
    }



    /**
     * Build tree from InfobitCollection XML document.
     */

    void buildTree( Reader source ) throws InfobitException {

        try {
            // Each parse starts with a fresh stack holding only a new root handler; the
            // buffer-node list is not reset here.
            RootDocHandler rootHandler = new RootDocHandler();
            _elementHandlers.clear();
            _elementHandlers.add( rootHandler );

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware( false );
            // Validation requires the document to reference a DTD. Recoverable validation errors
            // reach the error(SAXParseException) method inherited from DefaultHandler, which does
            // nothing, while fatal errors are thrown and caught below.
            factory.setValidating( true );

            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            
            // This one object receives error, content, DTD and entity callbacks, so the handler
            // stack and location fields are shared by all of them.
            reader.setErrorHandler( this );
            reader.setContentHandler( this );
            reader.setDTDHandler( this );
            reader.setEntityResolver( this );
            
            InputSource input = new InputSource( source );
            // A system id on the top-level source lets relative DTD references resolve and gives
            // messages a source name before the first element event.
            input.setSystemId( _systemID );

            // Drives all the callbacks above. Document problems end up as diagnostics, so
            // buildTree returns normally even when parsing stops early.
            reader.parse( input );
            
        } catch ( SAXParseException ex ) {

            // The exception carries its own position, which replaces the location saved at the
            // last element event and is more precise.
            _currentLine = ex.getLineNumber();
            _currentColumn = ex.getColumnNumber();
            String message = "parse error in " + _systemID;
            error( message, ex );

        } catch ( SAXException ex ) {

            // Catches the other SAX failures; SAXParseException, a subclass, was already handled
            // by the clause above.
            String message = "generic import error parsing from " + _systemID;
            error( message, ex );
            
        } catch ( IOException ex ) {
            
            String message = "IO error parsing from " + _systemID;
            error( message, ex );
            
        } catch ( ParserConfigurationException ex ) {

            // A parser that cannot be configured is an environment problem, not a document error,
            // so it is rethrown unchecked and not recorded.
            _log.error( ex );
            throw new RuntimeException( ex );
        }
    }



    /**
     * Store current parser location.
     */

    private void saveLocation() {
        
        if ( _locator != null ) {

            // Taking the locator's system id means an error inside an external entity names that
            // entity instead of the main document.
            _systemID = _locator.getSystemId();
            _currentLine = _locator.getLineNumber();
            _currentColumn = _locator.getColumnNumber();
        }
    }
    
            

    /**
     * Make an appropriate entry into the import diagnostics.
     */

    private void error( String message ) {
        
        // Same entry as the two-argument form, without an appended cause message or logged stack
        // trace.
        error( message, null );
    }



    /**
     * Make an appropriate entry into the import diagnostics.
     */
    
    private void error( String message, Exception cause ) {

        // The fields are copied so that the substitutions below change only the message, not the
        // stored location.
        String systemID = _systemID;
        int line = _currentLine;
        int col = _currentColumn;

        if ( systemID == null )
            systemID = "<unknown>";

        // -1 is the SAX value for an unknown position; it is reported as 0.
        if ( col == -1 )
            col = 0;

        if ( line == -1 )
            line = 0;
        
        // For example, "IO error parsing from a.xml" with a cause whose message is "x" becomes "IO
        // error parsing from a.xml: x".
        StringBuffer buf = new StringBuffer( message );

        if ( cause != null ) {
            
            buf.append( ": " );
            buf.append( cause.getMessage() );
        }

        String msg = buf.toString();
        ImportMessage importMessage =
            new ImportMessage( systemID, line, col, msg );

        _diagnostics.record( importMessage );

        if ( cause != null )
            _log.error( msg, cause );
        else
            _log.error( msg );
    }




    /*
     * Utility classes.
     */

    private class ErrorHandler extends ElementHandler {

        /**
         * Every descendant of a rejected element also gets an ErrorHandler, and because this start
         * never returns null, only the outermost unexpected element is reported.
         */
        ElementHandler start( String name ) {
            return new ErrorHandler();
        }



        /**
         * Text inside a skipped subtree is accepted silently, overriding the base class error.
         */
        boolean characters( char [] b, int offset, int length ) {
            return true;
        }
    }



    /***************************************************************************
     * link element
     **************************************************************************/
    
    private class LinkHandler extends ElementHandler {
        
        private String _key;
        private String _valueName;



        String getKey() {
            return _key;
        }



        String getValueName() {
            return _valueName;
        }



        /**
         * A missing attribute leaves its field null; names are resolved later in
         * ScriptHandler.end.
         */
        boolean init( Attributes atts ) {
            
            _key = atts.getValue( "key" );
            _valueName = atts.getValue( "value-name" );
            return true;
        }
    }



    /***************************************************************************
     * 
     * 
     * data element
     * 
     */

    /* Binary input. */
    
    private class DataHandler extends ElementHandler {

        /**
         * Must be set through setDestination before init, because init hands it to the decoder.
         */
        private OutputStream _destination;
        private Decoder _decoder;
        
        void setDestination( OutputStream dest ) {
            
            _destination = dest;
        }



        boolean init( Attributes atts ) {
            
            String tag = getClass().getName() + ".init: ";
            _log.trace( tag + "enter" );
            boolean success = false;
            
            String encoding = atts.getValue( "encoding" );
            String lengthText = atts.getValue( "content-length" );
            // The value -1 stays when content-length is missing or not a number, because parseInt
            // throws NumberFormatException for both, and it is then reported as an illegal length.
            int contentLength = -1;

            try {
                
                contentLength = Integer.parseInt( lengthText );
            } catch ( NumberFormatException ex ) {}

            // Only base64 is supported, compared without case, so "BASE64" is accepted as well.
            if ( !encoding.equalsIgnoreCase( "base64" ) ) {
                
                error( "Unsupported encoding: " + encoding );
            } else if ( contentLength < 0 ) {

                error( "Illegal content length: " + lengthText );
            } else {
                
                // A decoder is created only when both checks pass; if init fails, startElement
                // replaces this handler with an ErrorHandler, so characters and complete are not
                // called on it.
                _decoder = new Base64Decoder();
                _decoder.setDestination( _destination );
                _decoder.setContentLength( contentLength );
                success = true;
            }
            
            _log.trace( tag + "exit: " + success );
            return success;
        }



        /**
         * The parser may split one element's text into several calls; each chunk is passed to the
         * decoder in order.
         */
        boolean characters( char [] b, int offset, int length ) {

            boolean success = false;
            String tag = getClass().getName() + ".characters: ";
            _log.trace( tag + "enter" );

            // Logs the raw encoded text of every chunk at debug level.
            _log.debug( tag + "data: " + new String( b, offset, length ) );

            try {
                
                // Once the decoder has an error, later chunks are skipped without a new message,
                // so only the first decoding error is recorded. The result is discarded by the
                // outer characters().
                if ( !_decoder.hasError() ) {
                    
                    _decoder.decodeChunk( b, offset, length );
                    success = !_decoder.hasError();
                    if ( !success )
                        error( "Cannot decode data: " +
                               _decoder.getErrorText() );
                }
            } catch ( IOException ex ) {

                error( "Cannot process encoded binary data", ex );
            } catch ( Exception ex ) {

                error( "Generic error: ", ex );
            }
            
            _log.trace( tag + "exit: " + success );
            return success;
        }



        /**
         * Runs from endElement before the parent's end(); endOfData tells the decoder the input is
         * finished. A false result stops BinaryContentHandler.end from closing the destination.
         */
        boolean complete() {

            boolean success = false;
            String tag = getClass().getName();
            _log.trace( tag + "enter" );
            
            try {

                if ( !_decoder.hasError() ) {
                    
                    _decoder.endOfData();
                    success = !_decoder.hasError();
                    if ( !success )
                        error( "Cannot decode data: " +
                               _decoder.getErrorText() );
                }
            } catch ( IOException ex ) {
                error( "Cannot process encoded binary data", ex );
            }

            _log.trace( tag + "exit: " + success );
            return success;
        }
    }



    /***************************************************************************
     * 
     * 
     * keyword element
     * 
     */

    private class KeywordHandler extends ElementHandler {

        private String _key;

        String getKeyword() {
            return _key;
        }



        boolean init( Attributes atts ) {

            // The key may be null if the attribute is absent; the parent adds it to its content
            // node as is.
            _key = atts.getValue( "key" );
            return true;
        }
    }



    /***************************************************************************
     * 
     * 
     * PCDATA base handler
     * 
     */

    /* PCDATA input. */
    
    private class PCDataBaseHandler extends ElementHandler {
        
        /**
         * Supplied by the parent handler right after creation and before any text arrives.
         */
        private Writer _destination;


        void setDestination( Writer dest ) {
            
            _destination = dest;
        }



        /**
         * Each chunk is appended, so text split over several calls is joined in the destination in
         * order.
         */
        boolean characters( char [] b, int offset, int length ) {

            boolean success = false;

            try {
                _destination.write( b, offset, length );
                success = true;
            } catch ( IOException ex ) {

                error( "Cannot read/store element content" );
            }

            return success;
        }



        /**
         * Only flushes; the text-content parent closes the destination in its end().
         * TemplateHandler has no end(), so it does not close it.
         */
        boolean complete() {

            boolean success = false;

            try {
                _destination.flush();
                success = true;
            } catch ( IOException ex ) {

                error( "Cannot store text content" );
            }

            return success;
        }
    }
    
    

    /***************************************************************************
     * 
     * 
     * date element
     * 
     */

   
    private class DateHandler extends ElementHandler {
        
        /**
         * Stays null unless init parses all three attributes.
         */
        Date _date;
        



        Date getDate() { return _date; }
        
        
        
        /*
         * Overridden from ElementHandler.
         */

        boolean init( Attributes atts ) {

            boolean success = false;

            try {

                int year = Integer.parseInt( atts.getValue( "year" ) );
                int month = Integer.parseInt( atts.getValue( "month" ) );
                int day = Integer.parseInt( atts.getValue( "day" ) );

                Calendar cal = Calendar.getInstance();
                // clear() removes the current time of day, so the Date is midnight in the default
                // time zone. Calendar months count from zero, so month="1" is stored as index 0,
                // January. The default calendar is lenient, so day="32" with month="1" rolls into
                // the following month.
                cal.clear();
                cal.set( year, month - 1, day );
                _date = cal.getTime();
                success = true;
            } catch ( NumberFormatException ex ) {

                error( "Illegally formatted  date attribute values: " + ex );
            } catch ( IllegalArgumentException ex ) {

                error( "Illegal date attribute values: " + ex );
            }

            return success;
        }
    }



    /***************************************************************************
     * script element
     **************************************************************************/
    
    private class ScriptHandler extends ContentHandler {

        /**
         * The script node, plus whichever keyword or link child handler was started most recently.
         */
        private ScriptNode _scriptNode;
        private KeywordHandler _keywordHandler;
        private LinkHandler _linkHandler;



        ContentNode getContentNode() {
            
            return _scriptNode;
        }



        /**
         * The script is stamped with its start-tag location and depends on the template infobit
         * named by template-name, looked up in the dictionary.
         */
        boolean init( Attributes atts ) {
            
            String templateName = atts.getValue( "template-name" );

            _scriptNode = new ScriptNode();
            _scriptNode.setLocation( _systemID, _currentLine );

            InfobitNode template = _dictionary.lookup( templateName );
            _scriptNode.setTemplateNode( template );
            BufferEdge edge = _scriptNode.addDependency( template );
            edge.setLocation( _systemID, _currentLine );
            
            _bufferNodes.add( _scriptNode );
            return true;
        }



        /**
         * Both child references are reset, so end() acts only on the child that just closed. Any
         * name other than keyword or link returns null and is reported as unexpected.
         */
        ElementHandler start( String name ) {

            ElementHandler eh = null;
            _keywordHandler = null;
            _linkHandler = null;

            if ( name.equals( "keyword" ) )
                eh = _keywordHandler = new KeywordHandler();
            else if ( name.equals( "link" ) )
                eh = _linkHandler = new LinkHandler();

            return eh;
        }

        
        
        /**
         * Called after each child closes, so edge locations point at that child's end tag. A link
         * adds both the key/value entry and a dependency on the looked-up value node.
         */
        boolean end() {
            
            if ( _keywordHandler != null ) {

                getContentNode().addKeyword( _keywordHandler.getKeyword() );
            } else if ( _linkHandler != null ) {
                
                String key = _linkHandler.getKey();
                String valueName = _linkHandler.getValueName();
                InfobitNode valueNode = _dictionary.lookup( valueName );
                _scriptNode.addLink( key, valueNode );
                BufferEdge edge = _scriptNode.addDependency( valueNode );
                edge.setLocation( _systemID, _currentLine );
            }
            return true;
        }
    }



    /***************************************************************************
     * template element
     **************************************************************************/

    private class TemplateHandler extends ContentHandler {

        private TemplateNode _templateNode;
        private PCDataBaseHandler _textHandler;



        ContentNode getContentNode() {
            
            return _templateNode;
        }



        /**
         * Only a node stamped with the start location is created here; its text is filled in by
         * the text child.
         */
        boolean init( Attributes atts ) {
            
            _templateNode = new TemplateNode();
            _templateNode.setLocation( _systemID, _currentLine );
            
            _bufferNodes.add( _templateNode );
            return true;
        }
    
        /*
         * Overridden from ElementHandler.
         */

        ElementHandler start( String name ) {

            // Only a text child is accepted, and its characters are written straight into the
            // template node's destination.
            ElementHandler eh = null;
            
            if ( name.equals( "text" ) ) {
                eh = _textHandler = new PCDataBaseHandler();
                Writer dest = _templateNode.getDestination();
                _textHandler.setDestination( dest );
            }
            
            return eh;
        }
    }




    /***************************************************************************
     * binary-content element
     **************************************************************************/

    private class BinaryContentHandler extends ContentHandler {
        
        /**
         * The data destination, and whichever keyword or data child handler was started most
         * recently.
         */
        private OutputStream _dataDestination;
        private KeywordHandler _keywordHandler;
        private DataHandler _dataHandler;
        private BinaryContentNode _binaryContentNode;


        
        ContentNode getContentNode() {
            
            return _binaryContentNode;
        }



        /**
         * mime-type may be null when the attribute is absent; it is stored unchecked.
         */
        boolean init( Attributes atts ) {

            String mimeType = atts.getValue( "mime-type" );

            _binaryContentNode = new BinaryContentNode();
            _binaryContentNode.setMimeType( mimeType );
            _binaryContentNode.setLocation( _systemID, _currentLine );

            _bufferNodes.add( _binaryContentNode );
            return true;
        }



        /**
         * References are reset so end() knows which child closed. For data, the node's destination
         * is fetched here and shared with the DataHandler, and end() closes that same stream.
         */
        ElementHandler start( String name ) {
            
            ElementHandler eh = null;
            _keywordHandler = null;
            _dataHandler = null;

            if ( name.equals( "keyword" ) ) {
                
                eh = _keywordHandler = new KeywordHandler();
            } else if ( name.equals( "data" ) ) {
                
                eh = _dataHandler = new DataHandler();
                _dataDestination = _binaryContentNode.getDestination();
                _dataHandler.setDestination( _dataDestination );
            }
            return eh;
        }
        
        

        /**
         * Closing follows a data child that completed, which finishes the node's binary stream. A
         * failing close is recorded and returns false, which endElement does not act on.
         */
        boolean end() {

            boolean success = true;

            try {
                
                if ( _keywordHandler != null ) {
                    
                    getContentNode().addKeyword( _keywordHandler.getKeyword() );
                } else if ( _dataHandler != null ) {
                    
                    _dataDestination.close();
                }
            } catch ( IOException ex ) {
                
                error( "Cannot complete binary data import", ex );
                success = false;
            }
            
            return success;
        }
    }




    /***************************************************************************
     * text-content element
     **************************************************************************/

    private class TextContentHandler extends ContentHandler {
        
        private TextContentNode _textContentNode;
        private Writer _textDestination;
        private KeywordHandler _keywordHandler;
        private PCDataBaseHandler _textHandler;



        ContentNode getContentNode() {
            
            return _textContentNode;
        }



        /**
         * The node is stamped with the start-tag location and listed immediately; its text is
         * written later by the text child.
         */
        boolean init( Attributes atts ) {

            _textContentNode = new TextContentNode();
            _textContentNode.setLocation( _systemID, _currentLine );

            _bufferNodes.add( _textContentNode );

            return true;
        }
    



        /*
         * Overridden from ElementHandler.
         */

        ElementHandler start( String name ) {

            // Same pattern as BinaryContentHandler.start: references are reset, keyword and text
            // are accepted, and the text handler writes into the node's own destination.
            ElementHandler eh = null;
            _keywordHandler = null;
            _textHandler = null;

            if ( name.equals( "keyword" ) ) {

                eh = _keywordHandler = new KeywordHandler();
            } else if ( name.equals( "text" ) ) {
                
                eh = _textHandler = new PCDataBaseHandler();
                _textDestination = _textContentNode.getDestination();
                _textHandler.setDestination( _textDestination );
            }

            return eh;
        }



        /**
         * After a text child completes, its destination is closed here, following the flush in
         * PCDataBaseHandler.complete.
         */
        boolean end() {

            boolean success = true;

            try {

                if ( _keywordHandler != null ) {

                    getContentNode().addKeyword( _keywordHandler.getKeyword() );
                } else if ( _textHandler != null ) {

                    _textDestination.close();
                }
            } catch ( IOException ex ) {

                error( "Cannot complete PCDATA import", ex );
                success = false;
            }
            
            return success;
        }
    }
    
    
    
    /***************************************************************************
     * content element
     **************************************************************************/

    private abstract class ContentHandler extends ElementHandler {

        /**
         * Lets VersionHandler take the node from any of its four content kinds without knowing
         * which one was used.
         */
        abstract ContentNode getContentNode();
    }




    /***************************************************************************
     * version element
     **************************************************************************/

    private class VersionHandler extends ElementHandler {

        /**
         * Collects the version's name, author and date and applies them to the content node of its
         * content child.
         */
        private ContentNode _contentNode;
        private DateHandler _dateHandler;
        private ContentHandler _contentHandler;
        private Date _date;
        private String _name;
        private String _author;



        ContentNode getContentNode() {
            
            return _contentNode;
        }



        /**
         * Name and author are only stored here; they are applied when a content child ends.
         */
        boolean init( Attributes atts ) {

            _name = atts.getValue( "name" );
            _author = atts.getValue( "author" );
            return true;
        }



        /**
         * Both references are reset, so end() sees only the child that just closed; any other
         * child name is rejected.
         */
        ElementHandler start( String name ) {

            ElementHandler eh = null;
            _dateHandler = null;
            _contentHandler = null;

            if ( name.equals( "date" ) )
                eh = _dateHandler = new DateHandler();
            else if ( name.equals( "text-content" ) )
                eh = _contentHandler = new TextContentHandler();
            else if ( name.equals( "binary-content" ) )
                eh = _contentHandler = new BinaryContentHandler();
            else if ( name.equals( "template" ) )
                eh = _contentHandler = new TemplateHandler();
            else if ( name.equals( "script" ) )
                eh = _contentHandler = new ScriptHandler();
            
            return eh;
        }



        /**
         * The date is applied when the content child ends, so it takes effect only if the date
         * element comes first. If content comes first, null is set as its date. With several
         * content children, _contentNode refers to the last one.
         */
        boolean end() {

            if ( _dateHandler != null )
                _date = _dateHandler.getDate();
            else if ( _contentHandler != null ) {

                _contentNode = _contentHandler.getContentNode();
                _contentNode.setDate( _date );
                _contentNode.setAuthor( _author );
                _contentNode.setName( _name );
            }

            return true;
        }
    }




    /***************************************************************************
     * infobit element
     **************************************************************************/

    private class InfobitHandler extends ElementHandler {

        /**
         * The version handler started most recently; it is not reset in start().
         */
        private VersionHandler _versionHandler;

        private String _actualVersionName;
        private ActualVersionNode _actualVersionNode;

        private InfobitNode _infobitNode;
        /**
         * The content node of the previous version, forming a chain within this infobit.
         */
        private ContentNode _previousVersionNode;



        InfobitNode getInfobitNode() {
            
            return _infobitNode;
        }



        /**
         * The infobit is listed and registered in the dictionary when its start tag is seen, so it
         * exists before any of its versions are processed.
         */
        boolean init( Attributes atts ) {

            String name = atts.getValue( "name" );
            _actualVersionName = atts.getValue( "actual-version-name" );

            _infobitNode = new InfobitNode();
            _infobitNode.setName( name );
            _infobitNode.setLocation( _systemID, _currentLine );

            _bufferNodes.add( _infobitNode );
            _dictionary.register( _infobitNode );

            _previousVersionNode = null;

            // An actual-version node exists only when actual-version-name is given; end() links it
            // once the matching version is seen.
            if ( _actualVersionName != null ) {

                _actualVersionNode = new ActualVersionNode();
                _actualVersionNode.setInfobitNode( _infobitNode );
                _actualVersionNode.setLocation( _systemID, _currentLine );
                _bufferNodes.add( _actualVersionNode );
            } else {
                
                _actualVersionNode = null;
            }
            
            return true;
        }



        ElementHandler start( String name ) {

            ElementHandler eh = null;

            // Only version children are accepted; others are reported as unexpected.
            if ( name.equals( "version" ) ) {
                
                eh = _versionHandler = new VersionHandler();
            }

            return eh;
        }



        /**
         * Each version's content node depends on its predecessor: for versions a, b, c, a depends
         * on the infobit, b on a and c on b. A version whose name equals actual-version-name is
         * also set on the actual-version node, which gains an edge to it. If several versions
         * share that name, each one adds an edge.
         */
        boolean end() {

            String tag = getClass().getName() + ".end: ";
            _log.trace( tag + "enter" );

            if ( _versionHandler != null ) {

                ContentNode contentNode = _versionHandler.getContentNode();
                _log.debug( tag + "setInfobitNode: _infobitNode null: " +
                            ( _infobitNode == null ) + "..." );
                contentNode.setInfobitNode( _infobitNode );
                _log.debug( tag + "...set" );

                BufferEdge edge;
                if ( _previousVersionNode == null )
                    edge = contentNode.addDependency( _infobitNode );
                else
                    edge = contentNode.addDependency( _previousVersionNode );
                edge.setLocation( _systemID, _currentLine );
                _previousVersionNode = contentNode;

                if ( _actualVersionNode != null &&
                     _actualVersionName.equals( contentNode.getName() ) ) {

                    _actualVersionNode.setActualVersionNode( contentNode );
                    BufferEdge e = _actualVersionNode.addDependency( contentNode );
                    e.setLocation( _systemID, _currentLine );
                }
            }

            return true;
        }
    }




    /***************************************************************************
     * ElementHandler
     **************************************************************************/

    private abstract class ElementHandler {
        
        ElementHandler() {}



        /**
         * Defaults for the handler protocol: init and complete succeed, end succeeds, characters
         * reports text as an error, and start rejects every child.
         */
        boolean init( Attributes atts ) { return true; }
        boolean complete( ) { return true; }



        /**
         * Text inside an element whose handler does not override this is logged and recorded, and
         * false is returned.
         */
        boolean characters( char [] b, int offset, int length ) {
            _log.error( getClass().getName() +
                        ": unexpected PCDATA" );
            error( "unexpected character data" );
            return false;
        }



        boolean end() throws SAXException {

            return true;
        }



        ElementHandler start( String name ) {

            return null;
        }
    }



    /***************************************************************************
     * coll-meta-info
     **************************************************************************/
    
    class CollMetaInfoHandler extends ElementHandler {

        private DateHandler _dateHandler;
        private PCDataBaseHandler _descHandler;



        CollMetaInfoHandler() {
        }


    
        /**
         * Accepts date and desc children. No destination is given to the desc handler here, and
         * there is no end() override.
         */
        ElementHandler start( String name ) {

            _dateHandler = null;
            _descHandler = null;

            ElementHandler eh = null;

            if ( name.equals( "date" ) )
                eh = _dateHandler = new DateHandler();
            else if ( name.equals( "desc" ) )
                eh = _descHandler = new PCDataBaseHandler();

            return eh;
        }
    }




    /***************************************************************************
     * infobit-collection
     **************************************************************************/


    class InfobitCollectionHandler extends ElementHandler {

        /**
         * Infobit nodes in the order their elements close.
         */
        private List _infobitNodes = new ArrayList();
        private InfobitHandler _infobitHandler;



        InfobitCollectionHandler() {
            
        }




        List getInfobitNodes() {
            
            return _infobitNodes;
        }



        /**
         * The coll-meta-info handler is not kept; only an infobit child sets _infobitHandler, so
         * end() adds a node only after an infobit closes.
         */
        ElementHandler start( String name ) {

            _infobitHandler = null;
            ElementHandler eh = null;

            if ( name.equals( "coll-meta-info" ) )
                eh = new CollMetaInfoHandler();
            else if ( name.equals( "infobit" ) )
                eh = _infobitHandler = new InfobitHandler();

            return eh;
        }



        boolean end() {

            if ( _infobitHandler != null ) {
                
                InfobitNode node =
                    _infobitHandler.getInfobitNode();
                _infobitNodes.add( node );
            }

            return true;
        }
    }



    /***************************************************************************
     * Root document handler.
     **************************************************************************/

    class RootDocHandler extends ElementHandler {

        private InfobitCollectionHandler _childHandler;
        private List _infobitNodes;



        RootDocHandler() {

        }
    

        
        /**
         * infobit-collection is the only top-level element accepted; any other root is reported as
         * unexpected.
         */
        ElementHandler start( String name ) {

            _childHandler = null;
            ElementHandler eh = null;

            if ( name.equals( "infobit-collection" ) )
                eh = _childHandler = new InfobitCollectionHandler();

            return eh;
        }



        /**
         * Runs when the top-level element closes and copies the reference to the collection
         * handler's list.
         */
        boolean end() {

            _infobitNodes = _childHandler.getInfobitNodes();
            return true;
        }
    }
}
