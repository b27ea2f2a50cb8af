package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.TextContent;
import com.cyteto.infobit.data.Version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import webwork.action.ActionSupport;

/**
 * Superclass for infobit-actions that operate on simple text infobits.
 *
 */
public abstract class TextAction extends LoadInfobitAction
{
    /**
     * Built from _keywords by getKeywordSet on first use and then reused.
     */
    private Set _keywordSet;
    private String _version;
    private String _keywords;
    private String _text;

    /**
     * Creates a new TextAction
     * 
     * @param infobitManager the infobit manager to be used
     */
    public TextAction( InfobitManager infobitManager )
    {
        super( infobitManager );
    }
    
    /**
     * Getter for property version.
     * @return Value of property version.
     *
     */
    public String getVersion()
    {
        return _version;
    }
    
    /**
     * Getter for property keywords.
     * @return Value of property keywords.
     *
     */
    public String getKeywords()
    {
        return _keywords;
    }
    
    /**
     * Getter for property keywordSet.
     * @return Value of property keywordSet.
     *
     */
    public Set getKeywordSet()
    {
        // The set is built only on the first call; a later setKeywords call does not change a set
        // that already exists.
        if ( _keywordSet == null )
        {
            _keywordSet = new HashSet();
            if ( getKeywords() != null )
            {
                // Splits on commas only. Empty tokens between adjacent commas are skipped, and the
                // set drops duplicates, so "a, b,,a" gives {"a", "b"}. A blank entry such as ", ,"
                // still adds one empty keyword after trimming.
                StringTokenizer st = 
                    new StringTokenizer( getKeywords(), "," );
                while ( st.hasMoreTokens() )
                {
                    _keywordSet.add( st.nextToken().trim() );
                }
            }
        }
        return _keywordSet;
    }
    
    /**
     * Getter for property text.
     * @return Value of property text.
     *
     */
    public String getText()
    {
        return _text;
    }
    
    /**
     * Setter for property version.
     * @param version New value of property version.
     *
     */
    public void setVersion( String version )
    {
        _version = version;
    }
    
    /**
     * Setter for property keywords.
     * @param keywords New value of property keywords.
     *
     */
    public void setKeywords(String keywords)
    {
        _keywords = keywords;
    }

    /**
     * Setter for property text.
     * @param text New value of property text.
     *
     */
    public void setText(String text)
    {
        _text = text;
    }
    
    /**
     * Stores the content of an infobit.
     * 
     * @return SUCCESS if successful, ERROR otherwise
     */
    public String doSave()
        throws Exception
    {
        try
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( 
                    "saving text for infobit with name: "
                    + getName() );
            }
            // The infobit must be loaded first, because the new version is created for it.
            loadInfobit();
            Version version = getInfobitManager().createVersion(
                getInfobit(), getVersion() );
            getInfobitManager().createText( 
                version, getText().trim(), getKeywordSet(),
                Collections.EMPTY_MAP );
            // This runs last so the actual version moves only after its text is stored. If
            // createText fails, the new version exists but is not made actual.
            getInfobitManager().setActualVersion( 
                getInfobit(), version );
            return ActionSupport.SUCCESS;
        }
        catch ( Exception ex )
        {
            addErrorMessage(
                "text insert failed"
                    + ex );
            log.error(
                "text insert failed", ex );
            return ActionSupport.ERROR;
        }
    }
    
    /**
     * Loads a text infobit's content.
     *
     * @return INPUT if the text could be gathered, ERROR otherwise.
     */
    public String doLoad()
    {
        try
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( 
                    "loading infobit with name: "
                    + getName() );
            }
            loadInfobit();
            // A missing infobit is reported as ERROR rather than shown as an empty form.
            if ( getInfobit() == null )
            {
                log.error(
                    "could not load infobit "
                        + getName() );
                addErrorMessage(
                    "could not load infobit fragment "
                        + getName() );
                return ActionSupport.ERROR;
            }
            // With no actual version, or with content that is not text, the text stays as it was
            // and INPUT is still returned.
            if ( getInfobit().getActualVersion() != null )
            {
                Content content = 
                    getInfobit().getActualVersion().getContent();
                if ( content instanceof TextContent )
                {
                    // new String(byte[]) decodes with the platform default charset.
                    setText( 
                        new String( getInfobitManager().getBytes(
                                        (PrimitiveContent)content ) ) );
                }
            }
            return INPUT;
        }
        catch ( Exception ex )
        {
            addErrorMessage(
                "infobit loading failed"
                    + ex );
            log.error(
                "text insert failed", ex );
            return ActionSupport.ERROR;
        }
    }
}
