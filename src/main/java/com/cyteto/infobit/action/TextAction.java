/*
 * Saves and loads the plain-text content of an infobit, using the infobit lookup inherited from
 * LoadInfobitAction. doLoad finds the infobit and, when its actual version holds TextContent, puts
 * the stored bytes into the text property. doSave looks the infobit up again, stores the trimmed
 * text with the version name and parsed keywords as a new version, and makes that version the
 * actual one. Keywords arrive as one comma-separated string and are split by getKeywordSet.
 */
package com.cyteto.infobit.action;

import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.TextContent;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

public abstract class TextAction extends LoadInfobitAction implements CommandDriven {
	
	private String _version;
	private String _keywords;
	private String _text;
	private Set	_keywordSet;
	
	
	public String getVersion() {
		return _version;
	}
	
	
	public String getKeywords() {
		return _keywords;
	}
	
	
	/**
	 * Splits the keywords string on commas, trims each token and caches the result: "red, green"
	 * gives {red, green}. The set is built only once, so a later setKeywords call does not change
	 * it.
	 */
	public Set getKeywordSet() {
		if ( _keywordSet == null )  {
			_keywordSet = new HashSet();
			if( getKeywords() != null ) {
				StringTokenizer st = new StringTokenizer( getKeywords(), "," );
				while( st.hasMoreTokens() ) {
					_keywordSet.add( st.nextToken().trim() );
				}
			}
		}
		return _keywordSet;
	}
	
	
	public String getText() {
		return _text;
	}
	
	
	public void setVersion( String version ) {
		_version = version;
	}
	
	
	public void setKeywords( String keywords ) {
		_keywords = keywords;
	}
	
	
	public void setText( String text ) {
		_text = text;
	}
	
	
	public String doSave() throws Exception {
		try {
			if( log.isDebugEnabled() ) {
				log.debug( "saving text for infobit with name: " + getName() );
			}
			
			// load infobit
			loadInfobit();
	
			// The text version is created first and then made actual; a null text makes trim
			// throw, which is caught and returns ERROR.
			getInfobitManager().setActualVersion(
				getInfobit(),
				getInfobitManager().createText(
					getInfobit(),
					getVersion(),
					getText().trim(),
					getKeywordSet()
					)
				);
			
			return SUCCESS;

	
		} catch ( Exception ex ) {
			addErrorMessage( "text insert failed" + ex );
			log.error( "text insert failed", ex );
			return ERROR;
		}
	}
	
	
	public String doLoad() {
		try {
			if( log.isDebugEnabled() ) {
				log.debug( "loading infobit with name: " + getName() );
			}
			
			// load infobit
			loadInfobit();
	
			// no infobit found
			if( getInfobit() == null ) {
				log.error( "could not load infobit " + getName() );
				addErrorMessage( "could not load infobit fragment " + getName() );
				return ERROR;
			}
			
			if( getInfobit().getActualVersion() != null ) {
				Content content = getInfobit().getActualVersion().getContent();
				if( content instanceof TextContent ) {
					// The bytes are decoded with the platform default charset.
					setText(
						new String(
							getInfobitManager().getBytes( (PrimitiveContent) content )
							)
						);
				}
			}
			
			// A successful load returns INPUT; content that is not TextContent leaves the text
			// property unchanged.
			return INPUT;
		} catch ( Exception ex ) {
			addErrorMessage( "infobit loading failed" + ex );
			log.error( "text insert failed", ex );
			return ERROR;
		}
	}
	
	
}
