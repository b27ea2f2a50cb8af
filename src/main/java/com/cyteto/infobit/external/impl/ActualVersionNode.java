/*
 * Buffers the operation that makes one version the actual version of an infobit. It waits on two
 * other nodes, the infobit node and the content node of the version; each must pass its persisted
 * result through resolveDependency before persistBuffer hands the pair to the manager.
 */
package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Representation in buffer for set actual version infobit operation.
 * 
 *
 */
class ActualVersionNode extends BufferNode {
  private final static Log _log = LogFactory.getLog( ActualVersionNode.class );
  
  private InfobitNode _infobitNode;

  private Infobit _infobit;
  
  private ContentNode _actualVersionNode;
  
  private Version _actualVersion;
  
  /**
   * Builds a new set of the two nodes this operation waits for, on each call.
   */
  Collection getDependencies() {
    Set dep = new HashSet();
    dep.add( _infobitNode );
    dep.add( _actualVersionNode );
    return dep;
  }
  
  InfobitNode getInfobitNode() {
    return _infobitNode;
  }
  
  ContentNode getActualVersionNode() {
    return _actualVersionNode;
  }
  
  void setInfobitNode( InfobitNode node ) {
    _infobitNode = node;
  }
  
  void setActualVersionNode( ContentNode node ) {
    _actualVersionNode = node;
  }
  
  /**
   * Matches by identity, so each value goes to the node that produced it; a value from any other
   * node fails with a RuntimeException.
   */
  void resolveDependency( BufferNode dependency, Object value ) {
    if( dependency == _infobitNode ) {
      _infobit = (Infobit) value;
    } else if( dependency == _actualVersionNode ) {
      _actualVersion = (Version) value;
    } else {
      String m= "Failed assertion: Unknown dependency";
      _log.fatal( m );
      throw new RuntimeException( m );
    }
  }
  
  /**
   * Yields null, as this operation produces no object for dependents.
   */
  Object persistBuffer() 
    throws InfobitException, InfobitSecurityException {
    
    _manager.setActualVersion( _infobit, _actualVersion );
    
    return null;
  }
  
}
