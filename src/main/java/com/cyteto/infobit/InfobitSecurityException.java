package com.cyteto.infobit;

/**
 * An exception that indicates that permission or key ring
 * constraints have failed during an operation on an infobit
 * manager
 *
 */
public class InfobitSecurityException extends java.lang.Exception
{

    /**
     * Creates new <code>InfobitSecurityException</code> without detail message.
     */
    public InfobitSecurityException()
    {
    }


    /**
     * Constructs an <code>InfobitSecurityException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InfobitSecurityException( String msg )
    {
        // Extends Exception directly, not InfobitException, so catching InfobitException does not
        // catch this one. Every manager method that declares it must handle it separately.
        super( msg );
    }
    
    
    /**
     *  Constructs an <code>InfobitSecurityException</code> with the specified detail message 
     *  and a wrappes exception.
     *  @param msg the detail message 
     *  @param cause the wrappd exception
     */
    public InfobitSecurityException( String msg, Throwable cause )
    {
      super( msg, cause );
    }
    
    /**
     *  Constructs an <code>InfobitSecurityException</code> with
     *  a wrappes exception.
     *  @param cause the wrappd exception
     */
    public InfobitSecurityException( Throwable cause )
    {
      // The detail message becomes cause.toString() when cause is non-null, and null otherwise.
      super( cause );
    }

    
}
