/*
 * Lists the infobits that match a query and splits them into pages for display. doExecute runs the
 * query through getInfobits and builds one PageSelector for each page of getPageSize items. It
 * then clamps the requested page into range and picks the window of selectors between start and
 * end to show as page links. The query result is cached in the action, so it is fetched once per
 * instance. The selectors and the window are rebuilt on each execution and read back through the
 * getters.
 */
package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import webwork.action.ActionSupport;

/**
 * Selection of the infobits from repository.
 */
public abstract class SelectInfobitAction extends ActionSupport {
	
	// ------------------------------------------------------------------------
	public static final int DEFAULT_PAGE_SIZE = 10;
	
	private Collection _infobits;
	private int _from = 0;
	private int _pageSize = DEFAULT_PAGE_SIZE;
	/**
	 * Filled by doExecute with one selector per page, in page order; it is null until then.
	 */
	private List _pageSelectors;
	private String _pages;
	private int _page;
	private String _query;
	/**
	 * Window of page selectors to show. doExecute replaces this list with a subList view of
	 * _pageSelectors, so the window reflects later changes to that list.
	 */
	private List _subList = new ArrayList( 5 );
	/**
	 * Start (inclusive) and end (exclusive) are indexes into the page selectors that bound the
	 * window; doExecute may reset both.
	 */
	private int _start;
	private int _end;
	private int _defaultSize;
	
	// ------------------------------------------------------------------------
	public SelectInfobitAction() {
	}
	
	// ------------------------------------------------------------------------
	public int getDefaultSize() {
		return _defaultSize;
	}
	
	// ------------------------------------------------------------------------
	public int getStart() {
		return _start;
	}
	
	// ------------------------------------------------------------------------
	public int getEnd() {
		return _end;
	}
	
	// ------------------------------------------------------------------------
	public List getSubList() {
		return _subList;
	}
	
	// ------------------------------------------------------------------------
	public int getPage() {
		return _page;
	}
	
	// ------------------------------------------------------------------------
	public Collection getInfobits() throws Exception {
		// The query runs only on the first call. Later calls, including the second call inside
		// doExecute, return the same collection even if the query has changed since.
		if( _infobits == null ) {
			if( log.isDebugEnabled() )
				log.debug( "selecting infobits with query: " + getQuery() );
			_infobits = getInfobitManager().queryInfobits( getQuery() );
		}
		
		return _infobits;
	}
	
	// ------------------------------------------------------------------------
	public String getQuery() {
		return _query;
	}
	
	// ------------------------------------------------------------------------
	public int getFrom() {
		return _from;
	}
	
	// ------------------------------------------------------------------------
	public int getPageSize() {
		return _pageSize;
	}
	
	// ------------------------------------------------------------------------
	public List getPageSelectors() {
		return _pageSelectors;
	}
	
	// ------------------------------------------------------------------------
	public String getPages() {
		return _pages;
	}
	
	// ------------------------------------------------------------------------
	public abstract InfobitManager getInfobitManager();
	
	// ------------------------------------------------------------------------
	public void setDefaultSize( int defaultSize ) {
		this._defaultSize = defaultSize;
	}
	
	// ------------------------------------------------------------------------
	public void setStart( int start ) {
		this._start = start;
	}
	
	// ------------------------------------------------------------------------
	public void setEnd( int end ) {
		this._end = end;
	}
	
	// ------------------------------------------------------------------------
	public void setSubList( List subList ) {
		this._subList = subList;
	}
	
	// ------------------------------------------------------------------------
	public void setQuery( String query ) {
		this._query = query;
	}
	
	// ------------------------------------------------------------------------
	public void setPage( int page ) {
		this._page = page;
	}
	
	// ------------------------------------------------------------------------
	public void setFrom( int from ) {
		_from = from;
	}
	
	// ------------------------------------------------------------------------
	public void setPageSize( int pageSize ) {
		_pageSize = pageSize;
	}
	
	// ------------------------------------------------------------------------
	public void setPageSelectors( List pageSelectors ) {
		this._pageSelectors = pageSelectors;
	}
	
	// ------------------------------------------------------------------------
	public void setPages( String pages ) {
		_pages = pages;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Performs execution of the selection query and builds the page selectors.
	 * 
	 * @return String result of the operation.
	 */
	public String doExecute() throws Exception {
		PageSelector pageSelector = null;
		// Counts full pages only; integer division drops the remainder, which the selector after
		// the loop covers. A page size of zero makes this division throw ArithmeticException.
		int pages = ( getInfobits().size() / getPageSize() );
		
		_pageSelectors = new ArrayList( pages + 1 );
		
		for( int i = 0; i < pages; i++ ) {
			pageSelector = new PageSelector();
			pageSelector.setFrom( i * getPageSize() );
			// Both bounds are inclusive: with a page size of 10, page 1 covers items 10 to 19.
			pageSelector.setTo( pageSelector.getFrom() + getPageSize() - 1 );
			_pageSelectors.add( pageSelector );
			
			if( log.isDebugEnabled() )
				log.debug( "added page selector:" + pageSelector.getFrom() + "-" + pageSelector.getTo() );
		}
		
		// Remainder page. For 23 items and a page size of 10 it spans 20 to 22 and is added. For
		// 20 items it would span 20 to 19, so it is skipped, as it is for an empty result.
		pageSelector = new PageSelector();
		pageSelector.setFrom( pages * getPageSize() );
		pageSelector.setTo( getInfobits().size() - 1 );
		
		if( pageSelector.getTo() >= pageSelector.getFrom() )
			_pageSelectors.add( pageSelector );
		
		// Clamps the page into the selector list. With no selectors this yields -1, which the next
		// check lifts to 0.
		if( getPage() >= _pageSelectors.size() )
			setPage( _pageSelectors.size() - 1 );
		
		if( getPage() < 0 )
			setPage( 0 );
		
		// With fewer selectors than end, the window runs from start, capped at the list size, to
		// the last selector; for example, 3 selectors with start 1 and end 5 give selectors 1 and
		// 2. Otherwise a non-negative start with end at least the default size is used as given,
		// starting at whichever of start and end is smaller.
		if( getPageSelectors().size() < getEnd() )
			setSubList( getPageSelectors().subList( Math.min( getStart(), getPageSelectors().size() ), getPageSelectors().size() ) );
		else if( ( getStart() >= 0 ) && ( getEnd() >= getDefaultSize() ) )
			setSubList( getPageSelectors().subList( Math.min( getStart(), getEnd() ), getEnd() ) );
		else {
			// Fallback when start is negative or end is below the default size: the window
			// restarts at 0 and holds up to getDefaultSize selectors. For example, a default of 5
			// with 12 selectors gives selectors 0 to 4.
			setStart( 0 );
			setEnd( Math.min( getDefaultSize(), getPageSelectors().size() ) );
			
			setSubList( getPageSelectors().subList( getStart(), getEnd() ) );
		}
		
		if( log.isDebugEnabled() ) {
			log.debug( " #### get Page selectors: " + getPageSelectors() );
			log.debug( " #### get Sub List: " + getSubList() );
		}
		
		return SUCCESS;
	}
	
	// ================================================================================================================
	public class PageSelector {
		private int _from;
		private int _to;
		
		public int getFrom() {
			return _from;
		}
		
		public int getTo() {
			return _to;
		}
		
		public void setFrom( int from ) {
			_from = from;
		}
		
		public void setTo( int to ) {
			_to = to;
		}
	}
}
