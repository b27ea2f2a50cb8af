package com.cyteto.infobit;

import java.util.List;
import java.util.Map;

/**
 * 
 * an interface for selecting infobits
 * 
 *
 */
public interface InfobitSelector {


  /**
   * set paramter map out of which values
   * form parameters used in selection filter
   * will be taken
   */
  public void setParameters( Map parameters );


  /**
   * returns the parameter map
   */
  public Map getParameters();


  /**
   * returns the number of matches of current search
   */
  public int getAmount()
  throws InfobitException;

  
  /**
   * returns the found infobit names
   */
  public List listNames()
  throws InfobitException;


  /**
   * returns the infobit matches
   */
  public List listInfobits()
  throws InfobitException;


  /**
   * returns the id of the infobits
   */
  public List listId()
  throws InfobitException;


  /**
   * returns the found infobit names
   */
  public List listNames( int from, int to )
  throws InfobitException;


  /**
   * returns the infobit matches
   */
  public List listInfobits( int from, int to )
  throws InfobitException;


  /**
   * returns the id of the infobits
   */
  public List listId( int from, int to )
  throws InfobitException;
  
  
  /**
   * returns the names on a given page
   */
  public List pageNames( int page, int pageSize )
  throws InfobitException;


  /**
   * returns id list for page
   */
  public List pageId( int page, int pageSize )
  throws InfobitException;


  /**
   * returns a page of infobits
   */
  public List pageInfobits( int page, int pageSize )
  throws InfobitException;



}
