package com.cyteto.infobit.external.impl;

/**
 * Class for representing dependency together with location of the dependency
 * relation for error reporting.
 *
 *
 */
class BufferEdge {

  private BufferNode _dependency;
  
  /**
   * External name of source where dependency occurs
   */
  private String _systemID;
  
  /**
   * Line where dependency occurs
   */
  private int _line;
  
  /**
   * Created by BufferNode.addDependency, which also registers the same edge with the dependency.
   */
  BufferEdge( BufferNode dep ) {
    _dependency = dep;
  }
  
  BufferNode getDependency() {
    return _dependency;
  }
  
  /**
   * This is optional; without it the edge reports null and zero.
   */
  void setLocation( String systemID, int line ) {
    _systemID = systemID;
    _line = line;
  }
  
  String locateSystemID() {
    return _systemID;
  }
  
  int locateLine() {
    return _line;
  }
}
