package com.cyteto.infobit.data;

/**
 * A capability on an {@link Acl}.
 *
 */
public
interface Capability {


    /**
     * Name.
     */
    public
    String getName ();


    /**
     * A short description.
     */
    public
    String getDescription ();


    /**
     * Writes the {@link #getDescription() description} property.
     */
    public
    void setDescription ( String description );

}
