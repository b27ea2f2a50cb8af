package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Template;
import com.cyteto.infobit.data.TextContent;
import com.cyteto.infobit.data.Version;
import com.cyteto.infobit.external.InfobitExporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Infobit exporter that writes well formatted XML by hand.
 * 
 */
public class SimpleExporter implements InfobitExporter
{
    private static final Log _log = LogFactory.getLog( SimpleExporter.class );

    private static final String DTD_SYSTEM_ID =
            "http://www.dtd-vendor.example/infobit/external/infobit-1.0.dtd";

    // Column width for indentation
    private static final int TAB_WIDTH = 2;

    // Formatting states
    private static final int FS_START = 0;
    /**
     * FS_START: no start tag is open. FS_OPEN_INIT: a start tag was just opened and has no
     * attribute yet.
     */
    private static final int FS_OPEN_INIT = 1;
    /**
     * The open start tag already has an attribute, so further attributes go on their own aligned
     * lines.
     */
    private static final int FS_OPEN_CONT = 2;

    /**
     * Static, so setManager on any instance changes the manager used by every SimpleExporter.
     */
    private static InfobitManager _manager;
    private PrintWriter _printer;
    /**
     * Names of open elements, innermost last; its size is the indentation depth.
     */
    private List _elementStack = new ArrayList();
    private int _formatState = FS_START;


    /**
     * Gets manager.
     */
    public InfobitManager getManager()
    {
        return _manager;
    }


    /**
     * Sets manager.
     */
    public void setManager( InfobitManager manager )
    {
        _manager = manager;
    }


    /**
     * Inits exporter.
     */
    public void init()
    {
        // nothing to do
    }


    /**
     * Exports infobits to writer.
     * @param infobits infobits to export
     * @param writer to write to
     * @throws InfobitException in case of invalid infobits or failure opening
     *         data streams
     */
    public synchronized void export( Collection infobits,
                                     Writer writer )
        throws InfobitException
    {
        try
        {
            // The printer, element stack and format state are instance fields reused by every
            // call, which is why export is synchronized.
            _printer = new PrintWriter( writer );
            _printer.println( "<?xml version=\"1.0\" ?>" );
            _printer.println( "<!DOCTYPE infobit-collection SYSTEM \"" +
                DTD_SYSTEM_ID + "\">" );

            // Opened here and closed by the endTag after the loop; every format call must leave
            // the stack balanced.
            openStartTag( "infobit-collection" );
            addAttribute( "format-version", "1.0" );
            closeStartTag();

            for ( Iterator i = infobits.iterator(); i.hasNext(); )
            {
                Infobit ib = (Infobit)i.next();
                format( ib );
            }
            endTag();
        }
        catch ( Exception e )
        {
            _log.error( "error formatting set of infobits", e );
            // Any failure, including runtime exceptions, is wrapped; whatever was already written
            // stays in the writer.
            throw new InfobitException( e );
        }
    }


    /**
     * Converts a position in the 6-bit (0..63) scale to base 64. Non-negative
     * numbers smaller than 64 are converted to 'A'..'Z', 'a'..'z', '0'..'9'
     * and '+' and '/'.
     * @param pos position in 6mer to convert
     * @return base 64 digit
     * @exception IllegalArgumentException if pos < 0 or pos >= 64
     */
    private char toBase64( int pos )
    {
        if ( pos < 0 )
        {
            throw new IllegalArgumentException( "pos: " + pos );
        }
        int b;
        if ( pos < 26 )
        {
            b = 'A' + pos;
        }
        else if ( pos < 52 )
        {
            b = 'a' + pos - 26;
        }
        else if ( pos < 62 )
        {
            b = '0' + pos - 52;
        }
        else if ( pos == 62 )
        {
            b = '+';
        }
        else if ( pos == 63 )
        {
            b = '/';
        }
        else
        {
            throw new IllegalArgumentException( "pos: " + pos );
        }
        return (char)b;
    }


    /**
     * Formats binary data to string.
     * @param data data to convert.
     */
    private void formatBase64( InputStream data )
        throws IOException
    {
        byte [] binary = new byte [ 3 ];
        char [] ascii = new char[ 4 ];

        // n is the byte count of the current group of up to three; l counts four-character groups
        // on the current line.
        int n = 0;
        int l = 0;
        for (
             n = fill( data, binary );
             n > -1;
             n = fill( data, binary ) )
        {
            // Fill ASCII buffer with Base64
            int i = 0;
            // Group i starts at bit 6*i, so n bytes give 2, 3 or 4 characters for n = 1, 2 or 3.
            for ( i = 0; 6 * i < 8 * n; ++i )
            {
                // j is the byte holding the group's first bit and k its offset from the most
                // significant bit. For example, i = 2 gives j = 1 and k = 4: the low 4 bits of
                // byte 1 plus the top 2 bits of byte 2.
                int j = 6 * i / 8;
                int k = ( 6 * i ) % 8;
                int high = binary[ j ] & 0xFF;
                // Bits past the last byte of a short group are taken as zero.
                int low = j + 1 < n ? binary[ j + 1 ] & 0xFF : 0;
                int c = ( ( high << 8 | low ) >>> ( 10 - k ) ) & 0x3F;
                ascii[ i ] = toBase64( c );
            }
            // Pad to four characters: one byte gets "==", two bytes get "=".
            for ( ; i < ascii.length; ++i )
            {
                ascii[ i ] = '=';
            }

            // Write buffer data and limit line to 64 chars
            _printer.print( ascii );
            ++l;

            // 64 / 4 = 16 groups, so each full line holds 64 characters.
            if ( l == ( 64 / ascii.length ) )
            {
                l = 0;
                _printer.println();
            }
        }

        // End last line 
        if ( l > 0 )
        {
            // Only a partial line still needs a break; a full line was ended in the loop, and
            // empty input prints nothing.
            _printer.println();
        }
    }


    /**
     * Fill buffer <code>buf</code> with data from input stream <code>input</code>.
     * @param input input data to read from
     * @param buf buffer to write with the input's content
     * @return number of full bytes in <code>buf</code>. If this value is smaller
     *         than the buffer length, then the input is empty. -1 indicates
     *         end of data. 
     */
    static int fill( InputStream input, byte [] buf )
        throws IOException
    {
        int next = 0;
        boolean eof = false;
        while ( next < buf.length && !eof )
        {
            // read may deliver fewer bytes than asked for, so reading repeats until the buffer is
            // full or the stream ends.
            int n = input.read( buf, next, buf.length - next );
            eof = n < 0;
            if ( !eof )
            {
                next += n;
            }
        }
        // -1 only when the stream ended before any byte of this group was read; a partial group
        // still returns its byte count.
        return eof && next == 0 ? -1 : next;
    }


    /**
     * Formats a text element. The text stands between its tags as it is, without line breaks or
     * indentation, so that it reads back unchanged.
     */
    private void formatTextElement( InputStream text )
        throws IOException
    {
        indent();
        _printer.print( "<text>" );
        formatText( text );
        _printer.println( "</text>" );
    }

    /**
     * Formats text.
     * @param text text to format
     */
    private void formatText( InputStream text )
        throws IOException
    {
        // Decodes with the platform default charset.
        InputStreamReader isr = new InputStreamReader( text );
        for ( int read = isr.read(); read != -1; read = isr.read() )
        {
            char c = (char)read;
            // Only <, > and & are escaped; quotes may stay because this is element text, not an
            // attribute value.
            switch ( c )
            {
                case '<':
                    _printer.print( "&lt;" );
                    break;
                case '>':
                    _printer.print( "&gt;" );
                    break;
                case '&':
                    _printer.print( "&amp;" );
                    break;
                default:
                    _printer.print( c );
            }
        }
    }


    /**
     * Formats date.
     * @param date date to format
     */
    private void format( Date date )
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime( date );
        openStartTag( "date" );
        addAttribute( "year", Integer.toString( cal.get( Calendar.YEAR ) ) );
        // Calendar.MONTH is zero-based; the format counts from one, so March is written as 3.
        addAttribute( "month", Integer.toString( cal.get( Calendar.MONTH ) + 1 ) );
        addAttribute( "day", Integer.toString( cal.get( Calendar.DAY_OF_MONTH ) ) );
        closeEmptyTag();
    }


    /**
     * Formats text content.
     * @param content content to format
     */
    private void format( TextContent content )
        throws InfobitException, InfobitSecurityException, IOException
    {
        openStartTag( "text-content" );
        closeStartTag();
            formatKeywords( content );
            formatTextElement( _manager.getContent( content ) );
        endTag();
    }


    /**
     * Formats binary content.
     * @param content content to format
     */
    private void format( BinaryContent content )
        throws InfobitException, InfobitSecurityException, IOException
    {
        openStartTag( "binary-content" );
        addAttribute( "mime-type", content.getMimeType() );
        closeStartTag();
            formatKeywords( content );
            // The length is fetched before the data stream is opened and goes into an attribute of
            // the data element.
            int contentLength = _manager.getContentLength( content );   
            openStartTag( "data" );
            addAttribute( "encoding", "base64" );
            addAttribute( "content-length", Integer.toString( contentLength ) );
            closeStartTag();
                InputStream data = _manager.getContent( content );
                formatBase64( data );
            endTag();
        endTag();
    }


    /**
     * Formats template content.
     * @param content content to format
     */
    private void format( Template content )
        throws InfobitException, InfobitSecurityException, IOException
    {
        openStartTag( "template" );
        closeStartTag();
            formatTextElement( _manager.getContent( content ) );
        endTag();
    }


    /**
     * Formats script content.
     * @param content content to format
     */
    private void format( Script content )
    {
        openStartTag( "script" );
        addAttribute( "template-name", content.getTemplate().getName() );
        closeStartTag();
        formatKeywords( content );
        for ( Iterator i = content.getLinks().entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry)i.next();
            Infobit value = (Infobit)e.getValue();
            openStartTag( "link" );
            addAttribute( "key", (String)e.getKey() );
            addAttribute( "value-name", value.getName() );
            closeEmptyTag();
        }
        endTag();
    }


    private void formatKeywords( Content content )
    {
        for ( Iterator i = ( (Keyworded)content ).getKeywords().iterator(); i.hasNext(); )
        {
            openStartTag( "keyword" );
            addAttribute( "key", (String)i.next() );
            closeEmptyTag();
        }
    }

    /**
     * Formats version.
     * @param version version to format
     */
    private void format( Version version )
        throws Exception
    {
        openStartTag( "version" );
        addAttribute( "name", version.getName() );
        addAttribute( "author", version.getAuthor() );
        closeStartTag();
            // Content is dispatched on its runtime type, since the format overload would otherwise
            // be chosen by the declared type Content.
            format( version.getDate() );
            Content content = version.getContent();
            if ( content instanceof TextContent )
            {
                format( (TextContent)content );
            }
            else if ( content instanceof BinaryContent )
            {
                format( (BinaryContent)content );
            }
            else if ( content instanceof Template )
            {
                format( (Template)content );
            }
            else if ( content instanceof Script )
            {
                format( (Script)content );
            }
            else
            {
                String m = "Interanal error: unhandled version content" +
                    content.getClass().getName();
                _log.fatal( m );
                throw new RuntimeException( m );
            }
        endTag();
    }


    /**
     * Formats infobit.
     * @param ib infobit to format
     */
    private void format( Infobit ib )
        throws Exception
    {
        openStartTag( "infobit" );
        addAttribute( "name", ib.getName() );
        Version actual = ib.getActualVersion();
        // The attribute is left out when the infobit has no actual version.
        if ( actual != null )
        {
            addAttribute( "actual-version-name", actual.getName() );
        }
        closeStartTag();
            for ( Iterator i = ib.getVersions().iterator(); i.hasNext(); )
            {
                Version version = (Version)i.next();
                format( version );
            }
        endTag();
    }


    /**
     * Indent by number of elements on stack times tab width.
     */
    private void indent()
    {
        int width;
        switch ( _formatState )
        {
        case FS_START:
            width = TAB_WIDTH * _elementStack.size();
            break;
        case FS_OPEN_CONT:
            int n = _elementStack.size();
            // Lines a continued attribute up under the first one. For example, in version under
            // infobit under the root: n = 3, so 2*2 + 1 + 7 + 1 = 13 spaces.
            String tos = (String)_elementStack.get( n - 1 );
            // line up attribute start with space behind tag
            width = TAB_WIDTH * ( n - 1 ) +
                1 +                        // open brace
                tos.length() +             // tag name
                1;                         // space
            break;
        default:
            // Indentation is only valid between tags or before a continued attribute; FS_OPEN_INIT
            // always ends here.
            _log.error( "Illegal state for indentation: FS_OPEN_START" );
            throw new RuntimeException();
        }
        while ( width-- > 0 )
        {
            _printer.print( " " );
        }
    }


    /**
     * Opens start tag.
     */
    private void openStartTag( String element )
    {
        // Indent before pushing, so the tag sits at its parent's depth plus one.
        indent();
        _printer.print( "<" + element );
        _elementStack.add( element );
        _formatState = FS_OPEN_INIT;
    }


    /**
     * Adds name-value pair to currently open start tag.
     */
    private void addAttribute( String name, String value )
    {
        switch ( _formatState )
        {
        case FS_OPEN_INIT:
            _printer.print( " " );
            break;
        case FS_OPEN_CONT:
            _printer.println();
            indent();
            break;
        default:
            break;
        }
        _printer.print( name + "=" );
        // escape markup characters that are not allowed in attribute values
        value = value.replaceAll( "&", "&amp;" ).replaceAll( "<", "&lt;" );
        // Double quotes unless the value contains one, then single quotes; with both kinds, double
        // quotes become &quot;. & is replaced before < so the &lt; just produced is not escaped
        // again.
        if ( value.indexOf( '"' ) == -1 )
        {
            _printer.print( "\"" + value + "\"" );
        }
        else if ( value.indexOf( '\'' ) == -1 )
        {
            _printer.print( "'" + value + "'" );
        }
        else
        {
            _printer.print( "\"" );
            String alt = value.replaceAll( "\"", "&quot;" );
            _printer.print( alt );
            _printer.print( "\"" );
        }
        // Any further attribute of this tag goes on a new aligned line.
        _formatState = FS_OPEN_CONT;
    }


    /**
     * Closes start tag with closing brace and line break.
     */
    private void closeStartTag()
    {
        // The element stays on the stack until endTag.
        _printer.print( ">" );
        _printer.println();
        _formatState = FS_START;
    }


    /**
     * Closes empty tag with self closing slash and line break.
     */
    private void closeEmptyTag()
    {
        // An empty element is popped here, so endTag must not be called for it.
        _elementStack.remove( _elementStack.size() - 1 );
        _printer.print( "/>" );
        _printer.println();
        _formatState = FS_START;
    }


    /**
     * Ends the topmost open element with line break.
     */
    private void endTag()
    {
        // Pop before indenting so the end tag lines up with its start tag.
        String n = (String)_elementStack.remove( _elementStack.size() - 1 );
        indent();
        _printer.println( "</" + n + ">" );
    }
}
