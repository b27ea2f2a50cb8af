package com.cyteto.infobit.external.impl;

import java.io.IOException;
import java.io.OutputStream;

interface Decoder {

  public void setDestination( OutputStream dest );

  public void setContentLength( int contentLength );

  public int getWrittenLength();

  /**
   * Returns <code>true</code> if an error occurred while decoding.
   */
  public boolean hasError();

  /**
   * Returns textual description of error or "OK", not <code>null</code>.
   */
  public String getErrorText();

  public void decodeChunk( char[] chunk, int offset, int length )
    throws IOException;

  public void endOfData() throws IOException;
}
