package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Representation of operation in the data manager. Instances of
 * this class must remember the operation until it gets persisted.
 *
 */
abstract class BufferNode {
  
  /**
   * Node colors for the depth-first search timed by _discoverTime and _completeTime. Every node
   * starts WHITE.
   */
  final static int WHITE = 0;
  
  final static int GRAY = 1;
  
  final static int BLACK = 2;
  
  protected InfobitManager _manager;

  protected Acl _acl;
  
  private int _color = WHITE;
  
  /**
   * Time of discovery after start of depth-first search through
   * dependency graph.
   */
  private int _discoverTime;
  
  /**
   * Time when DFS search finishes the node.
   */
  private int _completeTime;
  
  /**
   * External name of source where operation originates
   */
  private String _systemID;
  
  /**
   * Line in input where operation originates
   */
  private int _line;
  
  /**
   * Edges to the nodes this one depends on. _dependents holds the same edge objects as seen from
   * the other end.
   */
  private Set _edges = new HashSet();
  
  private Set _dependents = new HashSet();
  
  protected BufferNode() {
    super();
  }
  
  int getColor() {
    return _color;
  }
  
  int getDiscoverTime() {
    return _discoverTime;
  }
  
  int getCompleteTime() {
    return _completeTime;
  }
  
  InfobitManager getManager() {
    return _manager;
  }
  
  /**
   * Nodes that must be persisted before this one; their persisted values come back through
   * resolveDependency.
   */
  abstract Collection getDependencies();
  
  /**
   * Returns all outgoing edges.
   * 
   * @return outgoing edges
   */
  Set getEdges() {
    return _edges;
  }
  
  Set getDependents() {
    return _dependents;
  }
  
  void setColor( int color ) {
    _color = color;
  }
  
  void setDiscoverTime( int t ) {
    _discoverTime = t;
  }
  
  void setCompleteTime( int t ) {
    _completeTime = t;
  }
  
  void setManager( InfobitManager manager ) {
    _manager = manager;
  }
  
  void setAcl( Acl acl ) {
    _acl = acl;
  }
  
  void setLocation( String systemID, int line ) {
    _systemID = systemID;
    _line = line;
  }

  /**
   * Called with a dependency's persisted value. Subclasses reject unknown dependencies with a
   * RuntimeException.
   */
  abstract void resolveDependency( BufferNode dependency, Object value );

  /**
   * Performs the operation through _manager. The returned object is the value passed to
   * dependents, or null.
   */
  abstract Object persistBuffer() 
    throws InfobitException, InfobitSecurityException;
  
  /**
   * Returns location of operation represented in this buffer.
   * 
   * @return external ID of source as deposited by the importer
   */
  String locateSystemID() {
    return _systemID;
  }
  
  /**
   * Returns location of operation represented in this buffer.
   * 
   * @return line as deposited by the importer, or zero
   */
  int locateLine() {
    // Negative lines are reported as zero.
    return Math.max( 0, _line );
  }

  /**
   * One edge links both directions, and the caller sets the error location on the returned edge.
   * BufferEdge has no equals, so adding the same dependency twice yields two edges.
   */
  BufferEdge addDependency( BufferNode dependency ) {
    BufferEdge edge = new BufferEdge( dependency );
    _edges.add( edge );
    dependency.addDependent( edge );
    return edge;
  }
  
  void addDependent( BufferEdge edge ) {
    _dependents.add( edge );
  }
}
