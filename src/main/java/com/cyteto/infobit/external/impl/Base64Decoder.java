/*
 * Decodes Base64 text, fed in chunks of any size, into bytes written to a destination stream, up
 * to a declared content length. decodeChunk lets fill gather four non-whitespace characters,
 * unpacks them into three bytes and writes only as many as are still expected; a partial group
 * waits in the buffer for the next call. Errors do not throw: the first one is kept for hasError
 * and getErrorText, and endOfData reports missing bytes.
 */
package com.cyteto.infobit.external.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Base64Decoder implements Decoder {
  private final static Log _log
    = LogFactory.getLog( Base64Decoder.class );
  
  private OutputStream _destination;
  
  /**
   * Current group of four characters; _textLength counts the filled ones and keeps its value
   * between calls.
   */
  private char[] _textChunk = new char[ 4 ];
  
  private byte[] _dataChunk = new byte[ 3 ]; 
  
  private int _textLength;
  
  private int _contentLength;
  
  private int _writtenLength;
  
  private boolean _error;
  
  private String _errorText = "OK";
  
  public int getWrittenLength() {
    return _writtenLength;
  }
  
  /**
   * Returns textual description of error or "OK", not <code>null</code>.
   */
  public String getErrorText() {
    return _errorText;
  }
  
  public void setDestination( OutputStream dest ) {
    _destination = dest;
  }

  public void setContentLength( int contentLength ) {
    _contentLength = contentLength;
  }

  public boolean hasError() {
    return _error;
  }
  
  public void decodeChunk( char[] b, int offset, int length )
    throws IOException {

    int n = 0;
    while( ! _error
        && ( n = fill( b, offset, length ) ) > -1
        && _textLength == _textChunk.length ) {

      offset += n;
      length -= n;
      for( int i = 0; ! _error && i < _textChunk.length; ++i ) {
        // Character i carries 6 bits starting at bit offset 6*i counted from the most
        // significant bit, as ExportRenderHelper.encodeBase64 writes them. For i=2, j=1 and k=4:
        // its top 4 bits fill the bottom of byte 1 and its low 2 bits fill the top of byte 2.
        int j = (6 * i) / 8;
        int k = (6 * i) % 8;
        int d = decode( _textChunk[ i ] ) << (10 - k);
        int high = d >>> 8;
        int low = d & 0xff;
        int maskHigh = (63 << (10 - k)) >>> 8;
        int maskLow  = (63 << (10 - k)) & 0xff;
        _dataChunk[ j ] = (byte) ((_dataChunk[ j ] & ~maskHigh) | high);
        if( j + 1 < _dataChunk.length ) {
          _dataChunk[ j+1 ] = (byte)
              ((_dataChunk[ j+1 ] & ~maskLow ) | low);
        }
      }
      _textLength = 0;
      // Caps the write at the bytes still expected, which drops padding bytes: with a content
      // length of 4, the second group writes min(4 - 3, 3) = 1 byte.
      int l = Math.min( _contentLength - _writtenLength, _dataChunk.length );
      _destination.write( _dataChunk, 0, l );
      _writtenLength += l;
    }
  }
  
  public void endOfData() {
    if( _writtenLength < _contentLength ) {
      recordError( "short data: "
          + (_contentLength - _writtenLength) + " Bytes" );
    }
  }

  /**
   * Only the first error is kept, so later follow-on errors do not hide its cause.
   */
  private void recordError( String desc ) {
    if( ! _error ) {
      _errorText = desc;
      _error = true;
    }
  }
  
  private int fill( char[] b, int offset, int length ) {
    
    int n = 0;
    // If every expected byte is already written, any further non-whitespace character means the
    // input is too long.
    boolean checkOverflow = _writtenLength == _contentLength;
    while( ! _error
        && _textLength < _textChunk.length
        && n < length ) {

      char c = b[ offset + n++ ];
      if( ! Character.isWhitespace( c ) ) {

        if( checkOverflow ) {
          recordError( "Input too large" );
        }
        _textChunk[ _textLength++ ] = c;
      }
    }
    // Returns the characters consumed, whitespace included, so the caller can advance its offset;
    // -1 signals an error.
    return _error ? -1 : n;
  }
  
  private int decode( char c ) {
    int d = -1;
    if( 'A' <= c && c <= 'Z' ) {
      d = c - 65;
    } else if( 'a' <= c && c <= 'z' ) {
      d = c - 97 + 26;
    } else if( '0' <= c && c <= '9' ) {
      d = c - 48 + 52;
    } else if( c == '+' ) {
      d = 62;
    } else if( c == '/' ) {
      d = 63;
    } else if( c == '=' ) {
      // Padding decodes to zero bits; the length cap in decodeChunk drops the bytes it fills.
      d = 0;
    } else {
      recordError( "Illegal input data: 0x" + Integer.toHexString( c ) );
    }
    return d;
  }
}
