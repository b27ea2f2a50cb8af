/*
 * Sequence content holding an ordered list of infobits; public callers get a read-only view, while
 * package code edits the live list.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Indexable;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SequenceImpl extends ContentImpl implements Sequence, Keyworded, Indexable {

    private List _elements = new ArrayList();

    /**
     * @return Returns the elements.
     */
    public List getElements() {
        // A view over the same list that addElement and removeElement in InfobitDAO change through
        // getElementsImpl, so their edits show here.
        return Collections.unmodifiableList(getElementsImpl());
    }

    /**
     * @return Returns the elements.
     */
    public List getElementsImpl() {
        return _elements;
    }

    /**
     * @param elements The elements to set.
     */
    void setElementsImpl(List elements) {
        _elements = elements;
    }
    
}
