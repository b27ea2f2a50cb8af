package com.cyteto.infobit.xdoclet.qtags;

import org.xdoclet.QDoxMetadataProvider;

/**
 * Registers the infobean tags with the tag factory of the metadata provider.
 */
public class TagLibrary {
	
	public TagLibrary( QDoxMetadataProvider metadataProvider ) {
		
		metadataProvider.getDocletTagFactory().registerTag( InfobeanFactoryTagImpl.NAME, InfobeanFactoryTagImpl.class );
		metadataProvider.getDocletTagFactory().registerTag( InfobeanAttributeTagImpl.NAME, InfobeanAttributeTagImpl.class );
		metadataProvider.getDocletTagFactory().registerTag( InfobeanInfobitTagImpl.NAME, InfobeanInfobitTagImpl.class );
		
	}
	
}
