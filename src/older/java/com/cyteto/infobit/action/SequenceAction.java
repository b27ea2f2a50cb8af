/*
 * Edits the element list of a sequence infobit on behalf of web commands. Each command first calls
 * loadSequence, which copies the elements of the actual version into the fragments list. doMove
 * and doAdd then change that list and call saveSequence, which writes it into a new version and
 * makes that version the actual one. The loaded infobit and the fragments list are instance state
 * shared between these calls, so loadSequence must run before saveSequence.
 */
package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import webwork.action.CommandDriven;

/**
 * A command driven action that is used to modify sequence infobits
 * 
 *
 */
public abstract class SequenceAction extends BaseInfobitAction implements CommandDriven {
  
  
  /**
   * A position of -1 fails every bounds check, so a move or add with no position given returns
   * "error".
   */
  private int _position = -1;
  private String _fragment;
  private String _sequence;
  private int _newPosition = -1;
  private List _fragments;
  private Infobit _sequenceInfobit;
  
  
  
  /**
   * Constructor using infobit manager
   * @param infobitManager
   */
  public SequenceAction(
      InfobitManager infobitManager ) {
    super( infobitManager );
  }
  
  
  
  /**
   * @return infobit of sequence
   * is only filled if a load, add or move operation
   * has been executed before
   */
  public Infobit getSequenceInfobit() {
    return _sequenceInfobit;
  }
  
  
  public List getFragments() {
    return _fragments;
  }
  
  
  /**
   * Redeclaring the inherited getter as abstract forces each concrete subclass to supply the
   * manager itself.
   */
  public abstract InfobitManager getInfobitManager();
  
  public int getPosition() {
    return _position;
  }
  
  
  public String getFragment() {
    return _fragment;
  }
  
  
  public String getSequence() {
    return _sequence;
  }
  
  
  public int getNewPosition() {
    return _newPosition;
  }
  
  
  public void setFragments(
      List list ) {
    _fragments = list;
  }
  
  
  public void setNewPosition(
      int newPosition ) {
    _newPosition = newPosition;
  }
  
  
  public void setPosition(
      int position ) {
    _position = position;
  }
  
  
  public void setFragment(
      String fragment ) {
    _fragment = fragment;
  }
  
  
  public void setSequence(
      String sequence ) {
    _sequence = sequence;
  }
  
  
  public String doLoad() {
    
    try {
      
      loadSequence();
      
    } catch ( Exception ex ) {
      log.error( "error while loading sequence infobit", ex );
      addErrorMessage( "error while loading sequence infobit" + ex.getMessage() );
    }
    
    // Returns "success" even when loading fails, and reports the problem only through the error
    // message.
    return "success";
    
  }
  
  
  /**
   * moves a fragment of the sequence to a new position
   */
  public String doMove() throws Exception {
    
    try {
      
      loadSequence();
      
      // Both indexes are checked against the size before removal. With three fragments the valid
      // range is 0 to 2.
      if (getPosition()<0 || getPosition()>=getFragments().size()) {
        addError( "position", "wrong position specified ( out of bounds ): " + getPosition() );
        return "error";
      }
      
      if (getNewPosition()<0 || getNewPosition()>=getFragments().size()) {
        addError( "newPosition", "wrong position specified ( out of bounds ): "+ getNewPosition() );
        return "error";
      }
      
      // Moving to the same position saves nothing, so no new version is created.
      if (getPosition()==getNewPosition())
        return "success";
      
      // The removal happens first, so the new position counts in the shortened list. Example:
      // [A,B,C] with position 0 and newPosition 2 becomes [B,C] and then [B,C,A].
      getFragments().add(
          getNewPosition(),
          getFragments().remove( getPosition() ) );
      
      saveSequence();
      
    } catch ( Exception ex ) {
      log.error( "error while loading sequence infobit", ex );
      addErrorMessage( "error while loading sequence infobit" + ex.getMessage() );
      return "error";
    }
    
    return "success";
    
  }
  
  
  /**
   * adds a fragment to the sequence at specifed position
   */
  public String doAdd() throws Exception {
    
    try {
      
      loadSequence();
      
      // An unknown fragment name yields null, which is refused.
      Infobit fragmentInfobit = getInfobitManager().getInfobit( getFragment() );
      if (fragmentInfobit == null) {
        addError( "fragment", "no infobit found under name: " + getFragment() );
        return "error";
      }
      
      // Unlike doMove, this check allows a position equal to the size, which appends the fragment.
      // With three fragments the range is 0 to 3.
      if (getPosition()<0 || getPosition()>getFragments().size()) {
        addError( "position", "wrong position specified ( out of bounds ): " + getPosition() );
        return "error";
      }
      
      getFragments().add( getPosition(), fragmentInfobit );
      
      saveSequence();
      
    } catch ( Exception ex ) {
      log.error( "error while loading sequence infobit", ex );
      addErrorMessage( "error while loading sequence infobit" + ex.getMessage() );
      return "error";
    }
    
    return "success";
    
  }
  
  
  /**
   * loads the sequence infobit using the name of
   * sequence property
   */
  public void loadSequence()
  throws InfobitException, InfobitSecurityException {
    
    _sequenceInfobit = getInfobitManager().getInfobit( getSequence() );
    // For an unknown name the fragments list is left as it was, and saveSequence later does
    // nothing.
    if (_sequenceInfobit==null) {
      log.warn( "no infobit found under name: "+ getSequence() );
      return;
    }
    
    if (_sequenceInfobit.getActualVersion()!=null &&
        _sequenceInfobit.getActualVersion().getContent() instanceof Sequence) {
      Sequence sequence = (Sequence)_sequenceInfobit.getActualVersion().getContent();
      // The elements are copied into a new list, so edits stay local until saveSequence writes
      // them out.
      setFragments( new ArrayList( sequence.getElements() ) );
    } else {
      // An actual version that is missing or holds content other than a sequence starts from an
      // empty list.
      setFragments( new ArrayList() );
    }
    
  }
  
  
  /**
   * saves a sequence infobit
   */
  public void saveSequence()
  throws InfobitException, InfobitSecurityException {
    
    if (_sequenceInfobit==null) {
      log.warn( "no infobit found under name: "+ getSequence() );
      return;
    }
    
    InfobitManager manager = getInfobitManager();
    Set keywords = Collections.EMPTY_SET;
    Map attributes = Collections.EMPTY_MAP;
    
    if (_sequenceInfobit.getActualVersion()!=null &&
        _sequenceInfobit.getActualVersion().getContent()!=null) {
      Content content = _sequenceInfobit.getActualVersion().getContent();
      // Only the keywords of the current content carry over to the new version, while the
      // attributes always start empty.
      if (content instanceof Keyworded)
        keywords = new HashSet( ((Keyworded)content).getKeywords() );
    }
    
    // Each save adds a version with an empty name, and the older versions remain in place.
    Version version = manager.createVersion( _sequenceInfobit, "" );
    manager.createSequence(
        version,
        getFragments(),
        keywords,
        attributes );
    
    // The new version becomes the actual one only after its sequence content has been created.
    manager.setActualVersion(
        _sequenceInfobit,
        version );
    
  }
  
  
}
