/*
 * Primitive content that also reports the MIME type of its data.
 */
package com.cyteto.infobit.data;

public interface BinaryContent extends PrimitiveContent  {
    
    String getMimeType();

}
