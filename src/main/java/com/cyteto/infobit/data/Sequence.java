package com.cyteto.infobit.data;

import java.util.List;

/**
 * <p>
 * A sequence is an ordered list of elements. These elements identified by
 * their names in infobit manager. So one sequence cannot contain instances
 * of one infobit. <p>
 * 
 * Use an property collection for this purpose.
 */
public interface Sequence extends Content  {

    /**
     * Elements keep their order, and each one is identified by its infobit name.
     */
    List getElements();

}
