/*
 * Validates the infobean.infobit tag and exposes its optional link and owned parameters. The tag
 * is rejected on classes, fields and constructors, and may appear only once per element.
 * validateLocation checks placement, count and parameter names, then calls both getters.
 */
package com.cyteto.infobit.xdoclet.qtags;

import com.thoughtworks.qdox.model.AbstractJavaEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xdoclet.XDocletTag;

public class InfobeanInfobitTagImpl extends XDocletTag implements InfobeanInfobitTag  {

	public static final String NAME = "infobean.infobit";

	/**
	 * Only link, owned and the empty name pass the parameter-name loop.
	 */
	private static final List ALLOWED_PARAMETERS = Arrays.asList( new String[] {
		"link", "owned", "" } );
	private static final List ALLOWED_VALUES = Arrays.asList( new String[] { "" } );

	public InfobeanInfobitTagImpl( String id, String value, AbstractJavaEntity context, int lineNumber ) {

		super( id, value, context, lineNumber );

	}

	// parameter get methods

	public String getLink() {

		String value = getNamedParameter( "link" );
		boolean optional = true;
		
		if ( !optional && value == null )
			bomb( "link=\"???\" must be specified." );

		return value;

	}
	
	public boolean getOwned() {

		String value = getNamedParameter( "owned" );
		boolean optional = true;
		
		if ( !optional && value == null )
			bomb( "owned=\"???\" must be specified." );

		// Boolean.valueOf yields true only for true in any letter case. An absent value or other
		// text such as yes gives false.
		return Boolean.valueOf( value );

	}
	
	protected void validateLocation() {

		if ( isOnClass )
			bomb( "is not allowed on classes" );

		if ( isOnField )
			bomb( "is not allowed on fields" );

		if ( isOnConstructor )
			bomb( "is not allowed on constructors" );

		// Two infobean.infobit lines on the same method fail here.
		if ( getContext().getTagsByName( InfobeanInfobitTagImpl.NAME ).length > 1 )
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

		// Both parameters are optional, so these calls find nothing missing.
		getLink();
		getOwned();

	}

}
