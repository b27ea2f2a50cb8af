package com.cyteto.infobit;

/**
 * An exception indicating a data integrity constraint violation
 * like elements referenced by sequences or acls that point to
 * instances of objects
 *
 */
public class InfobitIntegrityException extends java.lang.Exception
{

    /**
     * Creates new <code>InfobitIntegrityException</code> without detail message.
     */
    public InfobitIntegrityException()
    {
    }


    /**
     * Constructs an <code>InfobitIntegrityException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InfobitIntegrityException( String msg )
    {
        // Extends Exception directly, not InfobitException, so catching InfobitException does not
        // catch this one. Callers of removeAcl and removeInfobit must catch it separately.
        super( msg );
    }
    
    
    /**
     *  Constructs an <code>InfobitIntegrityException</code> with the specified detail message 
     *  and a wrappes exception.
     *  @param msg the detail message 
     *  @param cause the wrappd exception
     */
    public InfobitIntegrityException( String msg, Throwable cause )
    {
      // Keeps the cause, so getCause() and the printed stack trace show the underlying failure.
      super( msg, cause );
    }
    
    /**
     *  Constructs an <code>InfobitIntegrityException</code> with
     *  a wrappes exception.
     *  @param cause the wrappd exception
     */
    public InfobitIntegrityException( Throwable cause )
    {
      // The detail message becomes cause.toString() when cause is non-null, and null otherwise.
      super( cause );
    }

    
}
