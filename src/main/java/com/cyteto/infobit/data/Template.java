/*
 * Primitive content subtype that declares no members of its own.
 */
package com.cyteto.infobit.data;

public interface Template extends PrimitiveContent  {
    
}
