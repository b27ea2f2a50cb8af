/*
 * Generates a Java factory source file for each class carrying an infobean.factory tag, from the
 * Velocity templates and QDox metadata passed to the constructor. shouldGenerate picks the
 * classes.
 */
package com.cyteto.infobit.xdoclet;

import com.cyteto.infobit.xdoclet.qtags.InfobeanFactoryTagImpl;
import com.cyteto.infobit.xdoclet.qtags.TagLibrary;
import com.thoughtworks.qdox.model.JavaClass;

import org.generama.VelocityTemplateEngine;
import org.generama.WriterMapper;
import org.generama.defaults.JavaGeneratingPlugin;
import org.xdoclet.QDoxMetadataProvider;

public class InfobeanFactoryPlugin extends JavaGeneratingPlugin {
	
	public InfobeanFactoryPlugin( VelocityTemplateEngine cookie, QDoxMetadataProvider javaClass, WriterMapper writerMapper )
	 throws ClassNotFoundException {
		
		super( cookie, javaClass, writerMapper );
		// The regex and replacement pair renames outputs, so Order.java becomes OrderFactory.java.
		setFileregex( "\\.java" );
		setFilereplace( "Factory.java" );
		setMultioutput( true );
		
		// The instance is not kept; only its construction with the metadata provider matters.
		new TagLibrary( javaClass );
		
	}

	
	
	public boolean shouldGenerate( Object metadata ) {
		

		// Metadata must be a JavaClass, or the cast fails.
		JavaClass clazz = (JavaClass) metadata;
		
		return clazz.getTagByName( InfobeanFactoryTagImpl.NAME ) != null;
		
	}
	
}
