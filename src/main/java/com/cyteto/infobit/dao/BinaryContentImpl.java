/*
 * Stores a MIME type and an integer size for binary content, adding plain getters and setters to
 * what LongContentImpl provides.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Keyworded;

/**
 * Implements a BinaryContent.
 *
 */
class BinaryContentImpl
    extends LongContentImpl
    implements BinaryContent, Keyworded {


    public String getMimeType() {

        return _mimeType;
    }


    public int getSize() {

        return _size;
    }


    public void setMimeType( String mimeType ) {

        _mimeType = mimeType;
    }


    public void setSize( int size ) {

        _size = size;
    }


    /**
     * Both start as null and zero until the setters run.
     */
    private String _mimeType;
    private int    _size;
}
