/*
 * Primitive content subtype declaring no members beyond those it inherits.
 */
package com.cyteto.infobit.data;

public interface TextContent extends PrimitiveContent {
    
}
