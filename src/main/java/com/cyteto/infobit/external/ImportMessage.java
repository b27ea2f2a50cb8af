package com.cyteto.infobit.external;

/**
 * Message emitted during import from external data source
 *
 *
 */
public class ImportMessage {

  /**
   * Null when created with the message-only constructor; getSystemID reports that as unknown.
   */
  private String _systemID;

  /**
   * Line and column stay zero when no location was given.
   */
  private int _line;

  private int _column;

  private String _message;

  /**
   * Creates instance with message text only.
   *
   * @param message human readable error/status description
   */
  public ImportMessage( String message ) {

    _message = message;
  }

  /**
   * Creates instance for recording an event with its location.
   *
   * @param systemID external ID of source during import
   * @param line line number in source during import
   * @param col column number in source during import
   * @param message human readable error/status description
   */
  public ImportMessage( String systemID, int line, int col, String message ) {

    _systemID = systemID;
    _line = line;
    _column = col;
    _message = message;
  }

  public String getMessage() {

    return _message;
  }

  /**
   * Gets external ID of source during import, or <code>null</code> if
   * it is unknown.
   */
  public String getSystemID() {

    return _systemID;
  }

  public int getLine() {

    return _line;
  }

  public void setMessage( String message ) {

    _message = message;
  }

  public void setSystemID( String systemID ) {

    _systemID = systemID;
  }

  public void setLine( int line ) {

    _line = line;
  }
}
