/*
 * Lets an object expose its keywords, returned together as one set.
 */
package com.cyteto.infobit.data;

import java.util.Set;

public interface Keyworded {
    Set getKeywords();
}
