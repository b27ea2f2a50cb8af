/*
 * Maps a TestInfobean to and from an infobit whose current version is a Script that links named
 * child infobits, using the manager and Acl from the ModuleConfig. create makes an infobit tagged
 * with the test type, gives it four owned children and sets a Script linking them as its actual
 * version. save writes the infobit attributes and rebuilds that structure if the infobit has none.
 * It then gives each owned child a new version and replaces the parent's Script with one holding
 * the owned and the foreign links, and last stores the content attributes on that new Script. load
 * reads the same links and attributes back into a new bean.
 */
package com.cyteto.infobit;

import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;
import com.cyteto.infobit.infobean.AbstractInfobeanFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestInfobeanFactory {
	
	// ------------------------------------------------------------------------
	private ModuleConfig _config;
	
	public static final String NAME_PREFIX = "test";
	public static final String INFOBIT_TYPE = "test_type";
	/**
	 * Selects infobits whose type attribute equals INFOBIT_TYPE, the value createInfobit writes
	 * and isA tests.
	 */
	public static final String INFOBIT_QUERY = "infobit.attributes['type']='test_type'";
	
	// ------------------------------------------------------------------------
	public TestInfobeanFactory( ModuleConfig config ) {
		setConfig( config );
	}
	
	// ------------------------------------------------------------------------
	public ModuleConfig getConfig() {
		return _config;
	}
	
	// ------------------------------------------------------------------------
	public void setConfig( ModuleConfig config ) {
		_config = config;
	}
	
	// ------------------------------------------------------------------------
	public static boolean isA( Infobit infobit ) {
		// False when the type attribute is absent, because equals on a null argument is false;
		// load relies on this to reject infobits of other kinds.
		return INFOBIT_TYPE.equals( ( String ) infobit.getAttributeMap().get( "type" ) );
	}
	
	// ------------------------------------------------------------------------
	public Infobit create() throws InfobitException, InfobitSecurityException {
		Infobit retval = createInfobit();
		
		// The structure is built after the infobit exists because createStructure names the
		// children after it and creates the Script as a version of it.
		getConfig().getInfobitManager().setActualVersion( retval, createStructure( retval ) );
		
		return retval;
	}
	
	// ------------------------------------------------------------------------
	public Version createStructure( Infobit infobit ) throws InfobitException, InfobitSecurityException {
		// Each child is named after the parent plus its link name, so parent "test.A.B" gets
		// "test.A.B.ownedScript"; the map key is the link name alone.
		InfobitManager manager = getConfig().getInfobitManager();
		Acl acl = getConfig().getAcl();
		String infobitName = infobit.getName();
		Map infobits = new HashMap();
		String name = null;
		
		//create test structure
		//	TEXT
		name = "overridenNameForOwnedText";
		infobits.put( name, manager.createInfobit( infobitName + "." + name,
				acl ) );
		
		//	SCRIPT
		name = "ownedScript";
		infobits.put( name, manager.createInfobit( infobitName + "." + name,
				acl ) );
		
		//	SEQUENCE
		name = "ownedSequence";
		infobits.put( name, manager.createInfobit( infobitName + "." + name,
				acl ) );
		
		//	INFOBIT
		name = "ownedInfobit";
		infobits.put( name, manager.createInfobit( infobitName + "." + name,
				acl ) );
		
		// The Script links the four owned children under their link names; foreign links are only
		// added later by saveContent.
		return manager.createScript( infobit, "", null, infobits, Collections.EMPTY_SET );
	}
	
	// ------------------------------------------------------------------------
	public Infobit createInfobit() throws InfobitException, InfobitSecurityException {
		// Gives names shaped "test.<time>.<thread hash>".
		String uname = generateUniqueName();
		
		Infobit retval = getConfig()
				.getInfobitManager()
				.createInfobit( NAME_PREFIX + "." + uname,
				getConfig().getAcl() );
		
		// This attribute is what isA and INFOBIT_TYPE check for.
		getConfig().getInfobitManager().setAttribute( retval, "type", INFOBIT_TYPE );
		
		return retval;
	}
	
	// ------------------------------------------------------------------------
	public void save( TestInfobean infobean, Infobit infobit ) throws InfobitException, InfobitSecurityException {
		// Writes the bean's type over the type attribute, so load accepts this infobit afterwards
		// only if that value equals INFOBIT_TYPE.
		saveInfobitAttributes( infobean, infobit );
		
		// saveContent casts the current content to Script and takes the owned children from its
		// links, so a missing version or content gets a fresh structure first.
		if( ( infobit.getActualVersion() == null ) || ( infobit.getActualVersion().getContent() == null ) ) {
			Version version = createStructure( infobit );
			
			getConfig().getInfobitManager().setActualVersion( infobit, version );
		}
		
		// saveContent replaces the actual version, so the content attributes are written after it
		// to land on the new Script, not the one it replaced.
		saveContent( infobean, infobit );
		saveContentAttributes( infobean, infobit );
	}
	
	// ------------------------------------------------------------------------
	public void saveInfobitAttributes( TestInfobean infobean, Infobit infobit )
			throws InfobitException, InfobitSecurityException {
		Map infobitAttributes = new HashMap();
		String attributeName = null;
		String text = null;
		
		// A null bean value is still put into the map under its key, not left out.
		text = ( infobean.getType() != null )
				? infobean.getType().toString()
				: null;
		attributeName = "type";
		infobitAttributes.put( attributeName, text );
		
		text = ( infobean.getInfobitAttribute() != null )
				? infobean.getInfobitAttribute().toString()
				: null;
		attributeName = "infobitAttribute";
		infobitAttributes.put( attributeName, text );
		
		getConfig().getInfobitManager().setAttributes( infobit, infobitAttributes );
	}
	
	// ------------------------------------------------------------------------
	public void saveContentAttributes( TestInfobean infobean, Infobit infobit )
			throws InfobitException, InfobitSecurityException {
		Map contentAttributes = new HashMap();
		String attributeName = null;
		String text = null;
		
		text = ( infobean.getContentAttribute() != null )
				? infobean.getContentAttribute().toString()
				: null;
		attributeName = "contentAttribute";
		contentAttributes.put( attributeName, text );
		
		// Targets the content of whatever version is current at call time, which within save is
		// the Script made by saveContent.
		getConfig().getInfobitManager().setAttributes( infobit.getActualVersion().getContent(), contentAttributes );
	}
	
	// ------------------------------------------------------------------------
	public void saveContent( TestInfobean infobean, Infobit infobit ) throws InfobitException, InfobitSecurityException {
		String infobitLink = null;
		String text = null;
		Map map = null;
		List list = null;
		boolean createVersion = true;
		Map newMap = new HashMap();
		Version version = null;
		
		// The owned children are taken from the current Script and put into the new links map as
		// they are, so the same child infobits stay linked across saves.
		Map infobits = ( ( Script ) infobit.getActualVersion().getContent() ).getLinks();
		
		infobitLink = "foreignText";
		
		// Foreign links go into the new Script only when the bean holds them, so a null field
		// leaves that link out of the replaced Script.
		if( infobean.getForeignTextInfobit() != null )
			newMap.put( infobitLink, infobean.getForeignTextInfobit() );
		
		infobitLink = "foreignSequence";
		
		if( infobean.getForeignSequenceInfobit() != null )
			newMap.put( infobitLink, infobean.getForeignSequenceInfobit() );
		
		infobitLink = "foreignScript";
		
		if( infobean.getForeignScriptInfobit() != null )
			newMap.put( infobitLink, infobean.getForeignScriptInfobit() );
		
		infobitLink = "overridenNameForOwnedText";
		
		newMap.put( infobitLink, infobits.get( infobitLink ) );
		
		text = ( infobean.getOwnedText() != null )
				? infobean.getOwnedText().toString()
				: null;
		
		// Each save adds a new text version to the owned text child and makes it current; a null
		// bean text is passed through as null.
		version = getConfig().getInfobitManager().createText( ( Infobit ) infobits.get( infobitLink ), "", text, Collections.EMPTY_SET );
		
		getConfig().getInfobitManager().setActualVersion( ( Infobit ) infobits.get( infobitLink ), version );
		
		infobitLink = "ownedScript";
		newMap.put( infobitLink, infobits.get( infobitLink ) );
		// A null owned script in the bean becomes an empty map, so the owned script child's new
		// version has no links.
		map = ( infobean.getOwnedScript() != null )
				? infobean.getOwnedScript()
				: Collections.EMPTY_MAP;
		
		version = getConfig().getInfobitManager().createScript( ( Infobit ) infobits.get( infobitLink ), "", null, map, Collections.EMPTY_SET );
		
		getConfig().getInfobitManager().setActualVersion( ( Infobit ) infobits.get( infobitLink ), version );
		infobitLink = "foreignScript";
		
		infobitLink = "ownedSequence";
		newMap.put( infobitLink, infobits.get( infobitLink ) );
		// Likewise a null owned sequence becomes an empty list for the child's new Sequence
		// version.
		list = ( infobean.getOwnedSequence() != null )
				? infobean.getOwnedSequence()
				: Collections.EMPTY_LIST;
		
		version = getConfig().getInfobitManager().createSequence( ( Infobit ) infobits.get( infobitLink ), "", list, Collections.EMPTY_SET );
		
		getConfig().getInfobitManager().setActualVersion( ( Infobit ) infobits.get( infobitLink ), version );
		infobitLink = "foreignSequence";
		
		infobitLink = "ownedInfobit";
		
		// The owned infobit is relinked without any new version of its own.
		newMap.put( infobitLink, infobits.get( infobitLink ) );
		infobitLink = "foreignInfobit";
		
		if( infobean.getForeignInfobit() != null )
			newMap.put( infobitLink, infobean.getForeignInfobit() );
		
		infobitLink = "foreignText";
		
		if( createVersion ) {
			// For example, a bean with only foreignText set yields a Script linking
			// overridenNameForOwnedText, ownedScript, ownedSequence, ownedInfobit and foreignText.
			Version ver = getConfig().getInfobitManager().createScript( infobit, "", null, newMap, Collections.EMPTY_SET );
			
			getConfig().getInfobitManager().setActualVersion( infobit, ver );
		}
	}
	
	// ------------------------------------------------------------------------
	public TestInfobean load( String name ) throws InfobitException, InfobitSecurityException {
		// Returns null when the manager finds no infobit by this name.
		Infobit ibit = getConfig().getInfobitManager().getInfobit( name );
		
		if( ibit != null )
			return load( ibit );
		else
			return null;
	}
	
	// ------------------------------------------------------------------------
	public TestInfobean load( Infobit infobit ) throws InfobitException, InfobitSecurityException {
		String attributeName = null;
		ArrayList loadList = null;
		Collection infobitList = null;
		
		// Infobits without the test type attribute give null rather than a bean.
		if( !isA( infobit ) )
			return null;
		
		TestInfobean infobean = new TestInfobean();
		
		attributeName = "infobitAttribute";
		// The bean's type field is not filled from the type attribute here.
		infobean.setInfobitAttribute( ( String ) infobit.getAttributeMap().get( attributeName ) );
		
		if( infobit.getActualVersion() != null ) {
			attributeName = "contentAttribute";
			infobean.setContentAttribute(
					( String ) infobit.getActualVersion().getContent().getAttributeMap().get( attributeName ) );
		}
		
		// Links are read only when the current content is a Script; otherwise the bean carries
		// only the attributes.
		if( ( infobit.getActualVersion() != null ) && ( infobit.getActualVersion().getContent() instanceof Script ) ) {
			Map links = ( ( Script ) infobit.getActualVersion().getContent() ).getLinks();
			Infobit ibit = null;
			
			attributeName = "foreignText";
			ibit = ( Infobit ) links.get( attributeName );
			infobean.setForeignTextInfobit( ibit );
			attributeName = "foreignSequence";
			ibit = ( Infobit ) links.get( attributeName );
			infobean.setForeignSequenceInfobit( ibit );
			attributeName = "foreignScript";
			ibit = ( Infobit ) links.get( attributeName );
			infobean.setForeignScriptInfobit( ibit );
			attributeName = "overridenNameForOwnedText";
			ibit = ( Infobit ) links.get( attributeName );
			
			// The text is decoded through the manager only when the linked child's current content
			// is primitive; in every other case the bean gets null.
			if( ( ibit != null ) && ( ibit.getActualVersion() != null ) && ( ibit.getActualVersion().getContent() instanceof PrimitiveContent ) )
				infobean.setOwnedText( getConfig().getInfobitManager().getString( ( PrimitiveContent ) ibit.getActualVersion().getContent() ) );
			else
				infobean.setOwnedText( null );
			attributeName = "ownedScript";
			ibit = ( Infobit ) links.get( attributeName );
			
			if( ( ibit != null ) && ( ibit.getActualVersion() != null ) && ( ibit.getActualVersion().getContent() instanceof Script ) )
				infobean.setOwnedScript( new HashMap( ( ( Script ) ibit.getActualVersion().getContent() ).getLinks() ) );
			else
				infobean.setOwnedScript( new HashMap() );
			attributeName = "foreignScript";
			ibit = ( Infobit ) links.get( attributeName );
			
			// foreignScript reads the links of the Script linked under "foreignScript", the same
			// link that fills the foreign script infobit above.
			if( ( ibit != null ) && ( ibit.getActualVersion() != null ) && ( ibit.getActualVersion().getContent() instanceof Script ) )
				infobean.setForeignScript( new HashMap( ( ( Script ) ibit.getActualVersion().getContent() ).getLinks() ) );
			else
				infobean.setForeignScript( new HashMap() );
			attributeName = "ownedSequence";
			ibit = ( Infobit ) links.get( attributeName );
			
			if( ( ibit != null ) && ( ibit.getActualVersion() != null ) && ( ibit.getActualVersion().getContent() instanceof Sequence ) )
				infobean.setOwnedSequence( new ArrayList( ( ( Sequence ) ibit.getActualVersion().getContent() )
						.getElements() ) );
			else
				infobean.setOwnedSequence( new ArrayList() );
			attributeName = "foreignSequence";
			ibit = ( Infobit ) links.get( attributeName );
			
			if( ( ibit != null ) && ( ibit.getActualVersion() != null ) && ( ibit.getActualVersion().getContent() instanceof Sequence ) )
				infobean.setForeignSequence( new ArrayList( ( ( Sequence ) ibit.getActualVersion().getContent() )
						.getElements() ) );
			else
				infobean.setForeignSequence( new ArrayList() );
			attributeName = "ownedInfobit";
			ibit = ( Infobit ) links.get( attributeName );
			// Owned and foreign infobits are handed to the bean as the linked objects, with no
			// version checks.
			infobean.setOwnedInfobit( ibit );
			attributeName = "foreignInfobit";
			ibit = ( Infobit ) links.get( attributeName );
			infobean.setForeignInfobit( ibit );
			attributeName = "foreignText";
			ibit = ( Infobit ) links.get( attributeName );
			
			// Same test as the owned text: only primitive content of the linked child becomes a
			// string, else null.
			if( ( ibit != null ) && ( ibit.getActualVersion() != null ) && ( ibit.getActualVersion().getContent() instanceof PrimitiveContent ) )
				infobean.setForeignText( getConfig().getInfobitManager().getString( ( PrimitiveContent ) ibit.getActualVersion().getContent() ) );
			else
				infobean.setForeignText( null );
		}
		
		return infobean;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * The time is taken one millisecond past the last one given out when the clock has not moved
	 * on, so two names made in the same millisecond differ.
	 */
	public String generateUniqueName() {
		// The current thread's hash code is appended after a dot, giving names shaped
		// "<time>.<hash>".
		return AbstractInfobeanFactory.uniqueTime() + "." + Thread.currentThread().hashCode();
	}
}
