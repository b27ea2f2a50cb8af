package com.cyteto.infobit.dao;

import java.sql.Blob;

/**
 * Holds content as a Blob. InfobitDAO reads it back through getData.
 */
abstract class LongContentImpl extends ContentImpl {

    private Blob _data;
    

    /**
     * @return Returns the data.
     */
    public Blob getData() {
        return _data;
    }

    /**
     * @param data The data to set.
     */
    public void setData(Blob data) {
        _data = data;
    }

}
