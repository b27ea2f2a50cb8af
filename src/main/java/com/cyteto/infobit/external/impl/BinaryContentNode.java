/*
 * Buffers a binary version: decoded bytes are collected in memory through the stream from
 * getDestination, and persistBuffer passes them to the manager as a new binary, then returns the
 * created version, found by its name.
 */
package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Representation in buffer for binary content.
 *
 *
 */
class BinaryContentNode extends ContentNode {
  
  private ByteArrayOutputStream _destination = new ByteArrayOutputStream();
  
  private String _mimeType;
  
  OutputStream getDestination() {
    return _destination;
  }
  
  void setMimeType( String mimeType ) {
    _mimeType = mimeType;
  }
  
  Object persistBuffer() 
    throws InfobitException, InfobitSecurityException {
    
    byte[] data = _destination.toByteArray();
    InputStream str = new ByteArrayInputStream( data );
    _manager.createBinary( _infobit, _name, str, _mimeType, _keywords );
    
    return resolveVersion();
  }

}
