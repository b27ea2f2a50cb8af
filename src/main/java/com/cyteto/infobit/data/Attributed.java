/*
 * Exposes an object's attributes through one map of entries.
 */
package com.cyteto.infobit.data;

import java.util.Map;

public interface Attributed {

    public Map getAttributeMap();

}
