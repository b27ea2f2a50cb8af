/*
 * Validates the infobean.factory tag and exposes its prefix, type and acl parameters. The tag may
 * appear only once per class and is rejected on fields, constructors and methods. prefix and type
 * are required; acl is optional. validateLocation checks placement, count and parameter names,
 * then calls all three getters so missing required values are reported during validation.
 */
package com.cyteto.infobit.xdoclet.qtags;

import com.thoughtworks.qdox.model.AbstractJavaEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xdoclet.XDocletTag;

public class InfobeanFactoryTagImpl extends XDocletTag implements InfobeanFactoryTag  {

	/**
	 * The plugin looks up this name to decide which classes get a factory.
	 */
	public static final String NAME = "infobean.factory";

	/**
	 * Any name other than prefix, type, acl or the empty string fails validation; for example, a
	 * misspelled prefx fails.
	 */
	private static final List ALLOWED_PARAMETERS = Arrays.asList( new String[] {
		"prefix", "type", "acl", "" } );
	/**
	 * This list has one entry, so the value test in validateLocation is skipped.
	 */
	private static final List ALLOWED_VALUES = Arrays.asList( new String[] { "" } );

	public InfobeanFactoryTagImpl( String id, String value, AbstractJavaEntity context, int lineNumber ) {

		super( id, value, context, lineNumber );

	}

	// parameter get methods

	public String getPrefix() {

		String value = getNamedParameter( "prefix" );
		boolean optional = false;
		
		if ( !optional && value == null )
			bomb( "prefix=\"???\" must be specified." );

		return value;

	}
	
	public String getType() {

		String value = getNamedParameter( "type" );
		boolean optional = false;
		
		if ( !optional && value == null )
			bomb( "type=\"???\" must be specified." );

		return value;

	}
	
	public String getAcl() {

		String value = getNamedParameter( "acl" );
		// acl may be absent, in which case null is returned.
		boolean optional = true;
		
		if ( !optional && value == null )
			bomb( "acl=\"???\" must be specified." );

		return value;

	}
	
	protected void validateLocation() {

		if ( isOnField )
			bomb( "is not allowed on fields" );

		if ( isOnConstructor )
			bomb( "is not allowed on constructors" );

		if ( isOnMethod )
			bomb( "is not allowed on methods" );

		// The context here is the class, so a second infobean.factory on the same class fails.
		if ( getContext().getTagsByName( InfobeanFactoryTagImpl.NAME ).length > 1 )
			bomb( "is allowed only once" );

		if ( ( ALLOWED_VALUES.size() > 1 ) && !ALLOWED_VALUES.contains( getValue() ) )
			bomb( "\"" + getValue() + "\" is not a valid value. Allowed values are " );

		Collection parameterNames = getNamedParameterMap().keySet();
		Iterator iter = parameterNames.iterator();

		while ( iter.hasNext() ) {

			String parameterName = ( String )iter.next();

			if ( !ALLOWED_PARAMETERS.contains( parameterName ) )
				bomb(  parameterName + " is an invalid parameter name." );

		}

		getPrefix();
		getType();
		getAcl();

	}

}
