/*
 * Keeps a sequence's elements in a list the constructor starts empty; getElements gives a
 * read-only view, while getElementsImpl and setElementsImpl read and replace the list directly.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Indexable;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sequence content implementation for internal use.
 */
class SequenceImpl
extends ContentImpl
implements Sequence, Keyworded, Indexable {
    
    private List _elements;

    SequenceImpl() {
        this._elements = new ArrayList();
    }

    /**
     * @link com.cyteto.infobit.data.Sequence
     */
    public List getElements() {
        // Any attempt to modify the returned view throws UnsupportedOperationException; edits must
        // go through getElementsImpl.
        return Collections.unmodifiableList ( 
            getElementsImpl()
        );
    }

    /**
     * Returns the modifiable list of elements.
     */
    public List getElementsImpl() {
        return _elements;
    }

    public void setElementsImpl( List elements ) {
        this._elements = elements;
    }
}
