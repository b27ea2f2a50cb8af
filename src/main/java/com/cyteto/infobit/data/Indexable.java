/*
 * Marker interface that declares no methods or constants at all.
 */
package com.cyteto.infobit.data;

public interface Indexable {
}
