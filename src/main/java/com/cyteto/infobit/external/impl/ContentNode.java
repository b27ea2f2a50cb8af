/*
 * Shared base for buffered operations that create one named version of an infobit. Each content
 * node depends only on its infobit node; once that infobit arrives through resolveDependency, a
 * subclass's persistBuffer creates the version and calls resolveVersion to return it. Name, date,
 * author and keywords come from setters before persisting.
 */
package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Operation buffer for generating a version.
 *
 */
abstract class ContentNode extends BufferNode {
  private final static Log _log = LogFactory.getLog( ContentNode.class );

  protected InfobitNode _infobitNode;
  
  protected Infobit _infobit;

  protected String _name;
  
  protected Date _date;
  
  protected String _author;
  
  protected Set _keywords = new HashSet();
  
  protected ContentNode() {
    super();
  }

  /**
   * Returns version corresponding to this instance; throws a
   * <code>RuntimeException</code> if the version does not exist.
   */
  protected Version resolveVersion() {
    // Scans the versions in order and stops at the first whose name equals _name, so with
    // duplicate names the earliest wins; a null _name never matches and ends in the exception
    // below.
    Version version = null;
    for( Iterator i = _infobit.getVersions().iterator();
        version == null && i.hasNext(); ) {

      Version v = (Version) i.next();
      if( v.getName().equals( _name ) ) {
        version = v;
      }
    }
    if( version == null ) {
      String m = "Failed precondition: missing version " + _name;
      _log.fatal( m );
      throw new RuntimeException( m );
    }
    return version;
  }
  
  String getName() {
    return _name;
  }
  
  Collection getDependencies() {
    // Fails here rather than returning a list that holds null.
    if( _infobitNode == null ) {
      throw new IllegalStateException( "Infobit dependency not set." );
    }
    List dep = new ArrayList();
    dep.add( _infobitNode );
    return dep;
  }
  
  void setName( String name ) {
    _name = name;
  }
  
  void setDate( Date date ) {
    _date = date;
  }
  
  void setAuthor( String author ) {
    _author = author;
  }
  
  void setInfobitNode( InfobitNode node ) {
    _infobitNode = node;
  }
  
  void resolveDependency( BufferNode dependency, Object value ) {

    String tag = getClass().getName() + ": resolveDependency: ";
    _log.trace( tag + "enter" );
    // A null infobit would only fail later, when the version is created or looked up, so it is
    // rejected at once.
    if( value == null ) {
      throw new NullPointerException( "resolved value" );
    }
    if( dependency == _infobitNode ) {
      _infobit = (Infobit) value;
      _log.trace( tag + "exit" );
    } else {
      String m = "Assertion failed: expected infobit dependency";
      _log.fatal( m );
      throw new RuntimeException( m );
    }
  }
  
  void addKeyword( String keyword ) {
    // Keywords form a set, so each one is kept once.
    if( ! _keywords.contains( keyword ) ) {
      _keywords.add( keyword );
    }
  }
  
}
