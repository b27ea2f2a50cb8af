/*
 * Validates the infobean.attribute tag and exposes its kind and attribute parameters. The tag may
 * appear only once and only on a method. validateLocation checks placement, count and parameter
 * names. It then calls both getters, so their required-value and allowed-value checks also run
 * during validation.
 */
package com.cyteto.infobit.xdoclet.qtags;

import com.thoughtworks.qdox.model.AbstractJavaEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xdoclet.XDocletTag;

public class InfobeanAttributeTagImpl extends XDocletTag implements InfobeanAttributeTag  {

	public static final String NAME = "infobean.attribute";

	/**
	 * The empty string is listed, so an empty parameter name passes the name check.
	 */
	private static final List ALLOWED_PARAMETERS = Arrays.asList( new String[] {
		"kind", "attribute", "" } );
	/**
	 * This list holds one entry, so the value test in validateLocation, which needs more than one,
	 * never runs.
	 */
	private static final List ALLOWED_VALUES = Arrays.asList( new String[] { "" } );

	public InfobeanAttributeTagImpl( String id, String value, AbstractJavaEntity context, int lineNumber ) {

		super( id, value, context, lineNumber );

	}

	// parameter get methods

	public String getKind() {

		// kind is required and must be exactly infobit or content. Other text, even Content in
		// another case, goes to bomb.
		String value = getNamedParameter( "kind" );
		boolean optional = false;
		
		if ( !optional && value == null )
			bomb( "kind=\"???\" must be specified." );

		if ( value != null ) {

			if ( !value.equals( "infobit" ) && !value.equals( "content" ) )
				bomb( "kind=\"" + value + "\" is an invalid parameter value.");

		}

		return value;

	}
	
	public String getAttribute() {

		String value = getNamedParameter( "attribute" );
		boolean optional = true;
		
		if ( !optional && value == null )
			bomb( "attribute=\"???\" must be specified." );

		return value;

	}
	
	protected void validateLocation() {

		if ( isOnClass )
			bomb( "is not allowed on classes" );

		if ( isOnField )
			bomb( "is not allowed on fields" );

		if ( isOnConstructor )
			bomb( "is not allowed on constructors" );

		// Counts tags of this name on the same method, so two infobean.attribute lines on one
		// method fail.
		if ( getContext().getTagsByName( InfobeanAttributeTagImpl.NAME ).length > 1 )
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

		// Running the getters here reports a missing or wrong kind as soon as the tag is
		// validated.
		getKind();
		getAttribute();

	}

}
