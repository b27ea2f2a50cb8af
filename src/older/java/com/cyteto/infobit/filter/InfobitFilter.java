/*
 * Servlet filter that runs the rest of the chain, then flushes the pool named by the "poolName"
 * init parameter, fetched from the InfobitConfiguration singleton. A request attribute marks each
 * request, so a request reaching this filter again only continues the chain and the flush happens
 * once, in the outermost pass. init must run before doFilter, since it sets the marker key and
 * pool name.
 */
package com.cyteto.infobit.filter;

import com.cyteto.infobit.InfobitConfiguration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfobitFilter implements Filter {

	public static final String POOL_NAME = "poolName";
	private static final String ALREADY_FILTERED_PREFIX = "infobit_filter_already_filtered";

	private static Log _log = LogFactory.getLog( InfobitFilter.class );

	private FilterConfig _config = null;
	private String _filteredKey;
	private String _poolName;

	public FilterConfig getFilterConfig() {
		return _config;
	}

	/**
	 * Re-initializes the filter with the given configuration, if any.
	 */
	public void setFilterConfig( FilterConfig filterConfig ) {
		if( filterConfig != null ) {
			init( filterConfig );
		}
	}

	public void init( FilterConfig config ) {
		_config = config;
		// Appending the filter name gives differently named instances separate marks on the same
		// request.
		_filteredKey = ALREADY_FILTERED_PREFIX + config.getFilterName();
		// Null when the parameter is absent; it is passed to getPool unchanged.
		_poolName = config.getInitParameter( POOL_NAME );
		_log.debug( "configured filter " + config.getFilterName()
			+ " to manage pool " + _poolName );
	}

	public void destroy() {
		_config = null;
	}

	public void doFilter( ServletRequest req, ServletResponse res,
			FilterChain chain ) throws IOException, ServletException {

		// check if we have been here already for this request
		if( req.getAttribute( _filteredKey ) != null ) {
			if( _log.isDebugEnabled() ) _log.debug( "already present. passthrough" );

			chain.doFilter( req, res );
		}
		else {
			// Set before the chain runs so nested passes inside it see the mark.
			req.setAttribute( _filteredKey, Boolean.TRUE );

			if( _log.isDebugEnabled() ) _log.debug( "not yet. do filter" );

			chain.doFilter( req, res );

			// Reached only if the chain returns normally; an exception from the chain skips the
			// flush.
			InfobitConfiguration.getInstance().getPool( _poolName ).flush();
		}
	}


}
