package com.cyteto.infobit.data;

import java.util.Map;

/**
 * Content that fills the placeholders of a template from named links.
 */
public interface Script extends Content  {

    /**
     * returns the template to render the script output 
     */
    Infobit getTemplate();
    
    /**
     * retrieve a map of links from the template placeholders
     * to the names of the links used to fill this placeholders
     */
    Map getLinks();
}
