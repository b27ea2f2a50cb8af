/*
 * Edits the ordered list of fragment infobits stored as the Sequence content of a named infobit,
 * as a WebWork command-driven action. Each command first calls loadSequence, which looks up the
 * infobit named by the sequence parameter and copies its current elements into a working list.
 * doMove and doAdd check their position parameters against that list, change it, and call
 * saveSequence. saveSequence stores the list as a new version and makes it the actual one.
 * Subclasses supply the InfobitManager and Acl, and bad input is reported as a field error with
 * ERROR.
 */
package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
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

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

public abstract class SequenceAction extends ActionSupport implements CommandDriven {

	/**
	 * Index of the fragment to move, or the insertion index for doAdd; the default -1 fails both
	 * bounds checks, so a request without it ends in ERROR.
	 */
	private int	_position	= -1;
	private String _fragment;
	private String _sequence;
	/**
	 * Target index for doMove; like _position it defaults to -1, which the bounds check rejects.
	 */
	private int 	_newPosition	= -1;
	
	

	/**
	 * Working copy of the sequence elements, filled by loadSequence and written back by
	 * saveSequence.
	 */
	private List _fragments;
	
	/**
	 * Set by loadSequence; when it is null, saveSequence only logs a warning and writes nothing.
	 */
	private Infobit _sequenceInfobit;
	
	
	// Accesors ===============================================================
	
	
	public Infobit getSequenceInfobit() {
		return _sequenceInfobit;
	}
	
	
	public List getFragments() {
		return _fragments;
	}
	
	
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
	
	
	
	public abstract Acl getAcl();
	
	
	// Change methods =========================================================
	
	
	public void setFragments( List fragments ) {
		_fragments = fragments;
	}
	
	
	public void setNewPosition( int newPosition ) {
		_newPosition = newPosition;
	}
	
	
	public void setPosition( int position ) {
		_position = position;
	}
	
	
	public void setFragment( String fragment ) {
		_fragment = fragment;
	}
	
	
	public void setSequence( String sequence ) {
		_sequence = sequence;
	}
	
	
	// Action methods =========================================================
	
	
	
	public String doLoad() {
		// Failures are logged and added as error messages, but SUCCESS is returned either way.
		try {
			
			loadSequence();
		} catch ( Exception ex ) {
			log.error( "error while loading sequence infobit", ex );
			addErrorMessage( "error while loading sequence infobit" + ex.getMessage() );
		}
		return SUCCESS;
	}
	
	
	/**
	 * Perform move operation in a sequence.
	 */
	public String doMove() throws Exception {
		// Exceptions here are logged and added as an error message, and the method returns ERROR.
		try {
			loadSequence();
			// Both indices must name existing elements, so each must lie between 0 and size minus
			// one.
			if( ( getPosition() < 0 ) || ( getPosition() >= getFragments().size() ) ) {
				addError( "position", "wrong position specified ( out of bounds ): " + getPosition() );
				return ERROR;
			}
			if( ( getNewPosition() < 0 ) || ( getNewPosition() >= getFragments().size() ) ) {
				addError( "newPosition", "wrong position specified ( out of bounds ): " + getNewPosition() );
				return ERROR;
			}
			
			// Moving an element onto its own place returns before saveSequence, so no new version
			// is created.
			if( getPosition() == getNewPosition() ) {
				return SUCCESS;
			}
			
			
			// Removing first shifts later elements left, and the element then lands at newPosition
			// in the final list: with [A, B, C, D], position 0 and newPosition 2, removal gives
			// [B, C, D] and the insert gives [B, C, A, D].
			getFragments().add( getNewPosition(), getFragments().remove( getPosition() ) );
			
			saveSequence();
		} catch ( Exception ex ) {
			log.error( "error while loading sequence infobit", ex );
			addErrorMessage( "error while loading sequence infobit" + ex.getMessage() );
			return ERROR;
		}
		return SUCCESS;
	}
	
	
	public String doAdd() throws Exception {
		try {
			loadSequence();
			// The fragment name is resolved before the position is checked, so an unknown name is
			// reported even when the position is also bad.
			Infobit fragmentInfobit = getInfobitManager().getInfobit( getFragment() );
			if( fragmentInfobit == null ) {
				addError( "fragment", "no infobit found under name: " + getFragment() );
				return ERROR;
			}
			
			// inserting at the end of the list is allowed
			if( ( getPosition() < 0 ) || ( getPosition() > getFragments().size() ) ) {
				addError( "position", "wrong position specified ( out of bounds ): " + getPosition() );
				return ERROR;
			}

			// The element at position and those after it shift one place right; with three
			// fragments, position 3 appends.
			getFragments().add( getPosition(), fragmentInfobit );
			
			saveSequence();
		} catch ( Exception ex ) {
			log.error( "error while loading sequence infobit", ex );
			addErrorMessage( "error while loading sequence infobit" + ex.getMessage() );
			return ERROR;
		}
		return SUCCESS;
	}
	
	
	public void loadSequence() throws InfobitException, InfobitSecurityException {
		_sequenceInfobit = getInfobitManager().getInfobit( getSequence() );
		
		if( _sequenceInfobit == null ) {
			log.warn( "no infobit found under name: " + getSequence() );
			return;
		}
		
		// An infobit with no actual version, or whose content is not a Sequence, starts from an
		// empty list, so the next save stores it as a sequence.
		if( ( _sequenceInfobit.getActualVersion() != null ) && ( _sequenceInfobit.getActualVersion().getContent() instanceof Sequence ) ) {
			Sequence sequence = ( Sequence ) _sequenceInfobit.getActualVersion().getContent();
			
			
			
			// Copying into a new ArrayList keeps moves and inserts away from the stored Sequence
			// until saveSequence writes a new version.
			setFragments( new ArrayList( sequence.getElements() ) );
			
			
		} else {
			setFragments( new ArrayList() );
		}
		
	}
	
	
	public void saveSequence() throws InfobitException, InfobitSecurityException {
		if( _sequenceInfobit == null ) {
			log.warn( "no infobit found under name: " + getSequence() );
			return;
		}
		
		
		InfobitManager manager = getInfobitManager();
		
		// Stays empty unless the current content is Keyworded; then its keywords are copied into a
		// new set so the new version keeps them.
		Set keywords = Collections.EMPTY_SET;
	
		Map attributes = Collections.EMPTY_MAP; // no attributes
		
		// take over the keywords of the actual version
		if( ( _sequenceInfobit.getActualVersion() != null ) && ( _sequenceInfobit.getActualVersion().getContent() != null ) ) {
			Content content = _sequenceInfobit.getActualVersion().getContent();
			if( content instanceof Keyworded ) {
				keywords = new HashSet( ( ( Keyworded ) content ).getKeywords() );
			}
		}
		
		// The new version gets an empty name and the working list; its attributes are set before
		// it becomes the actual version.
		Version version = manager.createSequence(
			_sequenceInfobit,
			"", // empty version name
			getFragments(),
			keywords
			);
		
		manager.setAttributes( version.getContent(), attributes );
		
		manager.setActualVersion( _sequenceInfobit, version );

	}

	
}
