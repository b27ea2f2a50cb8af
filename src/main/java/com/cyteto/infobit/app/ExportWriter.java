package com.cyteto.infobit.app;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.picocontainer.PicoInitializationException;
import org.picocontainer.Startable;

/**
 *  <P>
 *  A simple OutputStreamWriter which exports infobit data
 *  to a specified output stream with default character encoding ISO-8859-1.
 *  </P>
 *
 *  <P>
 *  ExportWriter must be started properly by calling the start()
 *  method to prepare the output stream for text-xml infobit export:
 *  </P>
 *  <code><pre>ExportWriter writer = new ExportWriter( System.out );
 * writer.start();
 * writer.write( ... )
 * writer.stop();</pre></code>
 *
 *  <P>
 *  ExportWriter must be stopped properly by calling the stop() method
 *  to properly finish the XML data exported to the output stream:
 *  </P>
 *  <code><pre>writer.start();
 * writer.write( ... )
 * writer.stop();</pre></code>
 *
 *  <P>
 *  If <tt>getClose()</tt> of writer returns <tt>true</tt>, the writer closes
 *  the related stream when stopping.
 *  </P>
 *
 */
public class ExportWriter extends OutputStreamWriter implements Startable
{
    public final static String DEFAULT_ENCODING = "ISO-8859-1";
    public final static String PROLOGUE_START = "<?xml version=\"1.0\"  encoding=\"";
    public final static String PROLOGUE_END = "\" ?><infobits>";
    public final static String EPILOGUE = "</infobits>";
    
    /**
     * Kept apart from the stream's own encoding so the prologue names the encoding exactly as the
     * caller gave it.
     */
    private String _encoding;
    private boolean _close;
    
    /**
     *  Creates a new ExportWriter based on the specified output stream
     *  using the default encoding ISO-8859-1.
     */
    public ExportWriter( OutputStream out )
        throws UnsupportedEncodingException
    {
        super( out, DEFAULT_ENCODING );
        setEncoding( DEFAULT_ENCODING );
        setClose( false );   // default: do not close
    }
    
    /**
     *  Creates a new ExportWriter based on the specified output stream,
     *  the encoding to be used and whether to auto close or not.
     *  @param out the stream to write to
     *  @param encoding the encoding for write operations
     *  @param close  true if the writer must close the stream when stopping, 
     *         false otherwise
     */
    public ExportWriter( OutputStream out, String encoding, boolean close )
        throws UnsupportedEncodingException
    {
        // The superclass rejects an unknown encoding name with UnsupportedEncodingException before
        // any field is set.
        super( out, encoding );
        setEncoding( encoding );
        setClose( close );
    }

    /**
     *  Getter for property encoding.
     *  @return the encoding in use by the writer.
     */
    public String getEncoding()
    {
        // This overrides OutputStreamWriter.getEncoding, which would return the charset's
        // historical name rather than the name passed in.
        return _encoding;
    }
    
    /**
     *  Getter for property close.
     *  @return value of property close.
     */
    public boolean getClose()
    {
        return _close;
    }
    
    /**
     *  Setter for property encoding.
     *  @param encoding new value of property encoding.
     */
    public void setEncoding( String encoding )
    {
        _encoding = encoding;
    }
    
    /**
     *  Setter for property close.
     *  @param close true if the writer must be closed when stopping, false otherwise.
     */
    public void setClose( boolean close )
    {
        _close = close;
    }
    
    /**
     *  Starts the writer writing the prologue of the infobit text-xml data.
     */
    public void start()
    {
        try
        {
            // Must run before any rendered content so the output forms one XML document under
            // infobits. For "UTF-8" this writes <?xml version="1.0"  encoding="UTF-8"
            // ?><infobits>.
            write( PROLOGUE_START );
            write( getEncoding() );
            write( PROLOGUE_END );
        }
        catch ( Exception ex )
        {
            // Startable.start cannot throw checked exceptions, so write failures are wrapped.
            throw new PicoInitializationException( ex );
        }
    }
    
    /**
     *  Stops the writer writing the epilogue, flushing the writer
     *  and closing the output stream, if <tt>getClose()</tt> is <tt>true</tt>.
     */
    public void stop()
    {
        try
        {
            write( EPILOGUE );
            // Flushing is needed even when the stream stays open, as with standard output, so
            // buffered data reaches it. This flush also flushes the underlying stream.
            flush();
            if ( getClose() )
            {
                // Reached only when the writer owns the stream.
                close();
            }
        }
        catch ( Exception ex )
        {
            throw new PicoInitializationException( ex );
        }
    }
}
