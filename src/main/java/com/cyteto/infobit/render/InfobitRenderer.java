/*
 * Contract for writing an infobit, given directly or by name, to a writer with a parameter map,
 * using an attached manager and init properties.
 */
package com.cyteto.infobit.render;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Infobit;

import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public interface InfobitRenderer {
	
	public void setManager( InfobitManager manager );
	public InfobitManager getManager();
	
	public void render( String name, Writer writer, Map parameters ) throws Exception;
	public void render( Infobit infobit, Writer writer, Map parameters ) throws Exception;
	
	public void init( Properties properties );

}
