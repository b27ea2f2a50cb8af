package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitSelector;

import java.util.ArrayList;
import java.util.List;

import webwork.action.ActionSupport;

/**
 * A base class for actions used for selecting infobits
 * 
 *
 */
public abstract class SelectInfobitAction extends ActionSupport {

  public static final int DEFAULT_PAGE_SIZE = 10;

  private int _from = 0;
  private int _pageSize = DEFAULT_PAGE_SIZE;
  private List _pageSelectors;
  private String _pages;  
  private int _page;
  private List _subList = new ArrayList(5);
  private int _start;
  private int _end;
  /**
   * Starts at 0, so unless set, the reset branch below produces an empty sub list.
   */
  private int _defaultSize;
  
  private InfobitSelector _selector;
  
  
  public SelectInfobitAction(
      InfobitSelector selector ) {
    setSelector( selector );
  }
  
  
  public InfobitSelector getSelector() {
    return _selector;
  }
  
  
  public int getDefaultSize() {
    return _defaultSize;
  }
  
  
  public int getStart() {
    return _start;
  }
  
  public int getEnd() {
    return _end;
  }
  
  public List getSubList()
  {
      return _subList;
  }

  public int getPage() {
    return _page;
  }
  
  
  public int getFrom() {
    return _from;
  }
  
  
  public int getPageSize() {
    return _pageSize;
  }
  
  
  public List getPageSelectors() {
    return _pageSelectors;
  }
  
  public String getPages()
  {
      return _pages;
  }
  
  
  public void setSelector(
      InfobitSelector selector ) {
    _selector = selector;
  }
  
  
  public void setDefaultSize(
      int defaultSize ) {
    _defaultSize = defaultSize;
  }
  
  
  public void setStart(
      int start )
  {
    _start = start;
  }
  
  
  public void setEnd(
      int end )
  {
    _end = end;
  }
  
  public void setSubList( List subList )
  {
      _subList = subList;
  }
  
  public void setPage(
      int page ) {
    _page = page;
  }
  
  
  public void setFrom(
      int from ) {
    _from = from;
  }


  /**
   * setter for page size
   */
  public void setPageSize(
      int pageSize ) {
    _pageSize = pageSize;
  }
  
  
  /**
   * builds the page selectors for the current selection
   * and the visible sub list of them
   */
  public String doExecute() throws Exception {
    
    
    int size = getSelector().getAmount();
    
    // Counts full pages only. Example: 25 matches at page size 10 give pageCount 2, selectors 0-9
    // and 10-19, and a last page 20-24. A page size of 0 throws ArithmeticException.
    int pageCount = size / getPageSize();
    _pageSelectors = new ArrayList( pageCount + 1 );
    PageSelector pageSelector;
    for( int i=0; i<pageCount; ++i ) {
      pageSelector = new PageSelector();
      // Selector bounds are inclusive: page i covers i*pageSize to i*pageSize+pageSize-1.
      pageSelector.setFrom( i * getPageSize() );
      pageSelector.setTo( pageSelector.getFrom() + getPageSize() - 1 );
      _pageSelectors.add( pageSelector );
      if (log.isDebugEnabled())
        log.debug( "added page selector:"+ pageSelector.getFrom() + "-" + pageSelector.getTo() );
    }

    // add last page
    pageSelector = new PageSelector();
    pageSelector.setFrom( pageCount * getPageSize() );
    pageSelector.setTo( size - 1 );
    // Skipped when there is no remainder. Example: 20 matches give from 20 and to 19. With 0
    // matches the list stays empty.
    if (pageSelector.getTo() >= pageSelector.getFrom())
      _pageSelectors.add( pageSelector );
    
    // make last page index out of pages
    if (getPage()>_pageSelectors.size())
      setPage( _pageSelectors.size() - 1 );
    
    // make first page index out of pages
    if (getPage()<0)
      setPage( 0 );

    // The sub list is the window from start to end, exclusive, over the selectors. When fewer
    // selectors exist than end, the window runs from start to the last selector. subList needs 0
    // <= start <= end <= size.
    if (getPageSelectors().size()<getEnd()){
      setSubList(getPageSelectors().subList(Math.min(getStart(),getPageSelectors().size()),getPageSelectors().size()));
    }
    else
    if (getStart()<0 || getEnd()<getDefaultSize()){
        // A negative start, or an end below the default size, resets the window to the first
        // defaultSize selectors, or to all of them when there are fewer. Example: defaultSize 5 and
        // start -1 give selectors 0 to 4.
        setStart(0);
        setEnd(Math.min(getDefaultSize(),getPageSelectors().size()));
        setSubList(getPageSelectors().subList(getStart(),getEnd()));
    }
    else{
      // subList returns a view backed by the selector list, not a copy.
      setSubList(getPageSelectors().subList(Math.min(getStart(),getEnd()),getEnd()));
    }
    
    if (log.isDebugEnabled()){
    	log.debug(" #### get Page selectors: " + getPageSelectors());
    	log.debug(" #### get Sub List: " + getSubList());
    }
    
    return "success";
    
  }
  
  
  /**
   * a helper class for selecting
   * a page from a list of pages
   * 
   *
   */
  public class PageSelector {


    private int _from;
    private int _to;
    
    
    /**
     * getter for from
     */
    public int getFrom() {
      return _from;
    }
    
    
    
    /**
     * getter for to
     */
    public int getTo() {
      return _to;
    }
    
    
    
    /**
     * setter for from
     */
    public void setFrom(
        int from ) {
      _from = from;
    }
    
    
    
    /**
     * setter for to
     */
    public void setTo(
        int to ) {
      _to = to;
    }

  }


  /**
   * setter for page selectors
   */
  void setPageSelectors(
      List pageSelectors ) {
    _pageSelectors = pageSelectors;
  }
  
  
  /**
   * setter for page list as string
   * might be used by customized page list implementations
   */
  void setPages(
      String pageList ) {
    _pages = pageList;
  }
  
  
}
