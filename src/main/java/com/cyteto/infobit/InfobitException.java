package com.cyteto.infobit;

/**
 * Base class for all exceptions thrown by infobit manager methods
 *
 */
public class InfobitException extends java.lang.Exception
{

    /**
     * Creates new <code>InfobitException</code> without detail message.
     */
    public InfobitException()
    {
    }


    /**
     * Constructs an <code>InfobitException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InfobitException( String msg )
    {
        // Message only. getCause() stays null unless initCause is called later.
        super( msg );
    }
    
    
    /**
     *  Constructs an <code>InfobitException</code> with the specified detail message 
     *  and a wrappes exception.
     *  @param msg the detail message 
     *  @param cause the wrappd exception
     */
    public InfobitException( String msg, Throwable cause )
    {
      // Keeps the cause, so getCause() and the printed stack trace show the underlying failure.
      super( msg, cause );
    }
    
    /**
     *  Constructs an <code>InfobitException</code> with
     *  a wrappes exception.
     *  @param cause the wrappd exception
     */
    public InfobitException( Throwable cause )
    {
      // The detail message becomes cause.toString() when cause is non-null, and null otherwise.
      super( cause );
    }

    
}
