package com.cyteto.infobit.data;

import java.util.Collection;

public interface Acl  {
    
    /** Constant for the "create" permission. */
    public static final int CREATE = 1;
    
    /** Constant for the "delete" permission. */
    public static final int DELETE = 2;
    
    /** Constant for the "read" permission. */
    public static final int READ = 4;
    
    /** Constant for the "update" permission. */
    public static final int UPDATE = 8;
    
    String getName();
    Collection getInfobits();
    String getDescription();
}
