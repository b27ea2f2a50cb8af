package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Version;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for generating the external text represetation of
 * the contents to export.
 * 
 *
 */
public class ExportRenderHelper {
  private final static Log _log
    = LogFactory.getLog( ExportRenderHelper.class );
  
  /**
   * Maps content class names to template names. It is loaded by init, which must run before
   * getTemplate.
   */
  private static final String TEMPLATES_PATH
    = "/com/cyteto/infobit/external/impl/templateByContent.properties";

  private Properties _templateByContent = new Properties();
  
  public ExportRenderHelper() {
    super();
  }
  
  /**
   * Gets template for the content of the given version.
   * 
   * @param version version of infobit containing the content for which
   * the template is to resolve
   * @return template name
   */
  public String getTemplate( Version version ) {
    Content content = version.getContent();
    // The lookup uses the exact runtime class, so a subclass of a listed content class needs its
    // own entry.
    String cn = content.getClass().getName();
    String tp = _templateByContent.getProperty( cn );
    if( tp == null ) {
      throw new RuntimeException( "Illegal content: " + cn );
    }
    return tp;
  }
  
  public String encodeBase64( InputStream content )
    throws InfobitException {
    
    try {
      StringBuffer text = new StringBuffer();
      byte[] binary = new byte[ 3 ];
      char[] ascii = new char[ 4 ];
      int l = 0;
      // Each group of up to 3 bytes, read until full or at the end of the stream, yields one group
      // of 4 characters, padded with '='. For n=1, 8 bits need 2 characters followed by 2 '=';
      // for n=2, 3 characters and 1 '='.
      for( int n = 0; (n = SimpleExporter.fill( content, binary )) > -1; ) {
        int i;
        for( i = 0; (6 * i) < 8 * n; ++i ) {
          int j = (6 * i) / 8;
          int k = (6 * i) % 8;
          int high = binary[ j ] & 0xff;
          int low = (j + 1 < n) ? binary[ j + 1 ] & 0xff : 0;
          // Takes the 6 bits after the k most significant bits of byte j and fills from the top
          // of the next byte when k exceeds 2. Bytes beyond n count as zero.
          int c = ((high << 8 | low) >>> (10 - k)) & 0x3f;
          ascii[ i ] = toBase64( c );
        }
        for( ; i < ascii.length; ++i ) {
          ascii[ i ] = '=';
        }
        text.append( ascii );
        ++l;
        // A line break follows every 16 groups, i.e. 64 characters. A final partial line also gets
        // one.
        if( l == 64 / ascii.length ) {
          l = 0;
          text.append( System.getProperty( "line.separator" ) );
        }
      }
      if( l > 0 ) {
        text.append( System.getProperty( "line.separator" ) );
      }
      return text.toString();
    } catch( Exception e ) {
      _log.error( "cannot read binary data", e );
      throw new InfobitException( e );
    }
  }
  
  public String formatYear( Date date ) {
    Calendar cal = Calendar.getInstance();
    // A null date formats the current date.
    if( date != null ) {
      cal.setTime( date );
    }
    int y = cal.get( Calendar.YEAR );
    return Integer.toString( y );
  }
  
  public String formatMonth( Date date ) {
    Calendar cal = Calendar.getInstance();
    if( date != null ) {
      cal.setTime( date );
    }
    int m = cal.get( Calendar.MONTH ) + 1;
    return Integer.toString( m );
  }
  
  public String formatDay( Date date ) {
    Calendar cal = Calendar.getInstance();
    if( date != null ) {
      cal.setTime( date );
    }
    int d = cal.get( Calendar.DATE );
    return Integer.toString( d );
  }
  
  void init() throws InfobitException {
    try {
      // A missing resource fails in load and is rethrown as InfobitException.
      InputStream tn = getClass().getResourceAsStream( TEMPLATES_PATH );
      _templateByContent.load( tn );
    } catch( Exception e ) {
      _log.error( "cannot initialize from properties", e );
      throw new InfobitException( e );
    }
  }
  
  public String escapeXML( String text ) {
    // '&' must be replaced first, otherwise the ampersands of "&lt;" and "&gt;" would be escaped
    // again.
    String s = text.replaceAll( "&", "&amp;" );
    s = s.replaceAll( "<", "&lt;" );
    s = s.replaceAll( ">", "&gt;" );
    return s;
  }
  
  /**
   * Inverse of Base64Decoder.decode for values 0 to 63; anything else throws.
   */
  private char toBase64( int pos ) {
    if( pos < 0 ) {
      throw new IllegalArgumentException( "pos: " + pos );
    }
    int b;
    if( pos < 26 ) {
      b = 'A' + pos;
    } else if( pos < 52 ) {
      b = 'a' + pos - 26;
    } else if( pos < 62 ) {
      b = '0' + pos - 52;
    } else if( pos == 62 ) {
      b = '+';
    } else if( pos == 63 ) {
      b = '/';
    } else {
      throw new IllegalArgumentException( "pos: " + pos );
    }
    return (char) b;
  }
}
