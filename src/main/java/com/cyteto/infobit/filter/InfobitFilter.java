/*
 * Servlet filter that runs the rest of the chain and then flushes one named infobit pool, once per
 * request per filter name. A request attribute keyed by the filter name marks the outermost pass.
 * A nested pass, such as a forward or include that comes back through the same filter, sees the
 * mark and just passes through. Only the outermost pass clears the mark and flushes, in a finally
 * block, so the flush also runs when the chain throws.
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
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This filter class guards against unflushed infobit pools.
 */
public class InfobitFilter implements Filter {

	public static final String POOL_NAME = "poolName";
	
	private static final String ALREADY_FILTERED_PREFIX = "infobit_filter_already_filtered";
	
	private FilterConfig _config = null;

	private String _filteredKey;
	private String _poolName;
	
	public FilterConfig getFilterConfig() {
		return _config;
	}

	/**
	 * A null config is ignored, so this cannot be used to clear an existing configuration.
	 */
	public void setFilterConfig( FilterConfig config ) {
		if ( config != null ) {
			init(config);
		}
	}

	public void init(FilterConfig config) {
		_config = config;
		// The filter name is part of the key, so filters with different names each keep their own
		// guard and flush their own pool.
		_filteredKey = ALREADY_FILTERED_PREFIX + config.getFilterName();
		_poolName = config.getInitParameter( POOL_NAME );
		
		if ( _log.isDebugEnabled() ) {
			_log.debug( "configured filter " + config.getFilterName() + " to manage pool " + _poolName );
		}
	}

	public void destroy() {
		_config = null;
	}

	public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain ) throws IOException, ServletException {
		
		// The mark is present, so an outer invocation of this filter is still running and will do
		// the flush.
		if ( req.getAttribute( _filteredKey ) != null ) {
			if ( _log.isDebugEnabled() ) {
				_log.debug( "already present. passthrough. request: " + ((HttpServletRequest) req).getRequestURL() );
			}
			chain.doFilter(req, res);
		}
		else {
			req.setAttribute( _filteredKey, Boolean.TRUE );
			
			if ( _log.isDebugEnabled() ) {
				_log.debug( "not yet. do filter. thread:" + Thread.currentThread() + " request: " + ((HttpServletRequest) req).getRequestURL() );
			}
			
			try {
				chain.doFilter(req, res);
				if ( _log.isDebugEnabled() ) {
					_log.debug( "filtered request. thread:" + Thread.currentThread() + " request: " + ((HttpServletRequest) req).getRequestURL() );
				}
			}
			catch ( Exception ex ) {
				// Chain exceptions are logged and rethrown to the container; the flush below still runs.
				_log.error( "exception from infobit filter: ", ex );
				throw ex;
			}
			finally {
				// Setting the attribute to null removes it, so a later dispatch of the same
				// request is handled as outermost again.
				req.setAttribute( _filteredKey, null );
				if ( _log.isDebugEnabled() ) {
					_log.debug( "guard attribute removed. thread:" + Thread.currentThread() + " request: " + ((HttpServletRequest) req).getRequestURL() );
				}
				try {
					InfobitConfiguration.getInstance().getPool( _poolName ).flush();
				}
				catch ( RuntimeException ex ) {
					_log.error( "got throwable while flushing: ", ex );
					_log.error( "request in question: " + ((HttpServletRequest) req).getRequestURL() );
					// This exception is thrown from the finally block, so it replaces any
					// exception already coming from the chain.
					throw ex;
				}
			}
		}
	}
	
	private static Log _log = LogFactory.getLog( InfobitFilter.class );

}
