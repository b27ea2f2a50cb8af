package com.cyteto.infobit.external.impl;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Character stream decoder for entity references.
 *
 *
 */
class EntityReferenceDecoder {
  private final static Log _log
    = LogFactory.getLog( EntityReferenceDecoder.class );
  
  /**
   * Longest entity name buffered. A longer name is written out as plain text, and ten characters
   * covers all five default entities.
   */
  private final static int MAX_ENT_NAME = 10;

  private final static int SS_TEXT = 0;

  private final static int SS_ENT_NAME = 1;

  /**
   * Only these five names are replaced. Numeric references and unknown names pass through
   * unchanged as &name;.
   */
  private final static Map DEFAULT_ENTITIES = new HashMap();
  
  static {
    Map m = DEFAULT_ENTITIES;
    m.put( "lt", "<" );
    m.put( "gt", ">" );
    m.put( "amp", "&" );
    m.put( "quot", "\"" );
    m.put( "apos", "'" );
  }
    
  private Writer _destination;
  
  private int _state = SS_TEXT;

  private StringBuffer _nameBuffer = new StringBuffer();
  
  EntityReferenceDecoder() {
    super();
  }
  
  void setDestination( Writer dest ) {
    _destination = dest;
  }
  
  /**
   * State survives between calls, so an entity split across two chunks is still decoded.
   */
  void decodeChunk( char[] b, int offset, int length )
    throws IOException {

    for( int i = offset; i < offset + length; ++i ) {
      char c = b[ i ];
      boolean isTextData = true;
      switch( _state ) {
      case SS_TEXT:
        switch( c ) {
        case '&':
          isTextData = false;
          _state = SS_ENT_NAME;
          break;
        }
        break;
      case SS_ENT_NAME:
        switch( c ) {
        case ';':
          isTextData = false;
          String name = _nameBuffer.toString();
          String value = (String) DEFAULT_ENTITIES.get( name );
          if( value != null ) {
            _destination.write( value );
          } else {
            _destination.write( '&' );
            _destination.write( name );
            _destination.write( ';' );
          }
          _nameBuffer.delete( 0, _nameBuffer.length() );
          _state = SS_TEXT;
          break;
        }
        if( isTextData ) {
          isTextData = false;
          // At the limit, the pending '&', the name and the current character are written as text.
          // For example, eleven letters after '&' come out verbatim.
          if( _nameBuffer.length() == MAX_ENT_NAME ) {
            // name too long: emit it as plain text
            _destination.write( '&' );
            _destination.write( _nameBuffer.toString() );
            _nameBuffer.delete( 0, _nameBuffer.length() );
            _destination.write( c );
            _state = SS_TEXT;
          } else {
            _nameBuffer.append( c );
          }
        }
        break;
      default:
        String m = "failed assertion: _state: " + _state;
        _log.error( m );
        throw new RuntimeException( m );
      }
      if( isTextData ) {
        _destination.write( c );
      }
    }
  }
  
  /**
   * Flushes to destination stream, but does not close the stream.
   */
  void endOfText() throws IOException {
    // An unterminated entity at end of text is written back as '&' plus its name, without the ';'.
    switch( _state ) {
    case SS_ENT_NAME:
      _destination.write( "&" );
      _destination.write( _nameBuffer.toString() );
      break;
    }
    _destination.flush();
  }
  
}
