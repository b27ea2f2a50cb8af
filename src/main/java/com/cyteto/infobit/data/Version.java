/*
 * Contract for one infobit version: id, name, author, date, owning infobit and content are
 * readable; only name, author and date can be set.
 */
package com.cyteto.infobit.data;

import java.util.Date;

public interface Version {

    public Integer getId();

    public String getName();

    public String getAuthor();

    public Infobit getInfobit();
    
    public Date getDate();

    public void setName( String name );

    public void setAuthor( String author );
    
    public void setDate( Date date );
    
    public Content getContent();
    
}
