package com.cyteto.infobit.data;

/**
 * Content belongs to a version and carries its own attribute map.
 */
public interface Content extends Attributed  {
    
    /**
     * a permission required to read this content. It has to exist as subject
     * principal in the session subject
     */
    String READ_PERMISSION = "read_content";

    Version getVersion();
    String getTemplateName();
}
