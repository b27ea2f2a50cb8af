package com.cyteto.infobit.external.impl;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.external.ImportMessage;
import com.cyteto.infobit.external.InfobitImporter;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link InfobitImporter} contract.
 *
 */
public
class ImporterImpl
implements InfobitImporter, InfobitDictionary, ImportDiagnostics {


	private final static Log _log = LogFactory.getLog ( ImporterImpl.class );
        private Acl _acl;
	private InfobitManager _manager;
	private String _path;
	private List _diagnostics;
	private List _infobits = new ArrayList ();
	private Map _infobitRegister = new HashMap ();
	private List _bufferNodes;
	private int _nextTime = 1;
	/**
	 * Sorted by completion time, so dependencies come before the nodes that need them. Each time
	 * comes from _nextTime++, so no two nodes compare equal and the set never drops one.
	 */
	private SortedSet _orderedNodes = new TreeSet ( new Comparator () {
		public int compare ( Object first, Object second ) {
			BufferNode x = ( BufferNode ) first;
			BufferNode y = ( BufferNode ) second;
			return x.getCompleteTime () - y.getCompleteTime ();
		}

		public boolean equals ( Object obj ) {
			return false;
		}
	} );
	private Set _backwardEdges = new HashSet ();
	private Map _resolvedInfobits = new HashMap ();


	public
	InfobitManager getManager () {
		return _manager;
	}


	public
	void setManager ( InfobitManager manager ) {
		_manager = manager;
	}
	

	public void setAcl ( Acl acl ) {
		_acl = acl;
	}


	/**
	 * Steps run in a fixed order: parse, sort, check, then persist only if no diagnostics were
	 * recorded.
	 */
	public
	List importInfobits ( Reader input, String path, List diagnostics )
	throws InfobitException, InfobitSecurityException
	{
		_path = path;
		_diagnostics = diagnostics;
		// The caller's list is emptied and then filled with this import's messages. The list of
		// infobits is a new one, so a list returned by an earlier import stays as it was.
		_diagnostics.clear ();
		_infobits = new ArrayList ();
		_infobitRegister.clear ();
		_orderedNodes.clear ();
		_backwardEdges.clear ();

		buildBuffer ( input );
		orderNodes ();
		checkNodes ();
		// Cycles and bad references stop the import before the manager is touched.
		if ( _diagnostics.size () == 0 ) {
			persistNodes ();
			extractInfobits ();
		}

		return _infobits;
	}


	public
	void init () throws InfobitException {
		// nothing to do
	}


	/**
	 * Callback to register discovered {@link InfobitNode}s.
	 */
	public
	void register ( InfobitNode node ) {
		// Registering clears the dangling flag on a placeholder made by lookup. A second node with
		// the same name replaces the first.
		_infobitRegister.put ( node.getName (), node );
		node.setDangling ( false );
	}


	/**
	 * Callback to look up an {@link InfobitNode} by name, adding a dangling
	 * one if it is not registered yet.
	 */
	public
	InfobitNode lookup ( String name ) {

		InfobitNode node = ( InfobitNode ) _infobitRegister.get ( name );

		// An unknown name gets a dangling placeholder, so forward references work; check decides
		// later whether it exists on the server.
		if ( node == null ) {
			node = new InfobitNode ();
			node.setName ( name );
			node.setDangling ( true );
			_infobitRegister.put ( name, node );
		}

		return node;
	}


	public
	void record ( ImportMessage message ) {
		_diagnostics.add ( message );
		_log.trace ( "Import error: " + message.getMessage () );
	}


	/**
	 * Construct the nodes, then leave it to the nodes themselves to create the
	 * edges.
	 */
	private
	void buildBuffer ( Reader input ) throws InfobitException, InfobitSecurityException {

		// This object serves the parser both as the name dictionary and as the sink for
		// diagnostics.
		InfobitParser parser = new InfobitParser ( this, this );
		parser.setSystemID ( _path );
		parser.buildTree ( input );
		_bufferNodes = parser.getBufferNodes ();
	}


	/**
	 * Constructs the partial order sequence (reverse topological order).
	 */
	private
	void orderNodes () {

		// Every node is a start point, so parts of the graph that are not connected still get
		// sorted.
		for ( Iterator nodeIterator = _bufferNodes.iterator (); nodeIterator.hasNext (); ) {
			BufferNode node = ( BufferNode ) nodeIterator.next ();

			if ( node.getColor () == BufferNode.WHITE ) {
				colorGraph ( node );
			}
		}

		reportCycles ();
	}


	/**
	 * Check the nodes of this import before starting to manipulate the
	 * {@link InfobitManager}'s persistency.
	 */
	private
	void checkNodes () throws InfobitException {

		for ( Iterator nodeIterator = _bufferNodes.iterator (); nodeIterator.hasNext (); ) {
			BufferNode node = ( BufferNode ) nodeIterator.next ();

			if ( node instanceof InfobitNode ) {
				check ( ( InfobitNode ) node );
			}
			else if ( node instanceof ActualVersionNode ) {
				check ( ( ActualVersionNode ) node );
			}
		}
	}


	/**
	 * Persist nodes in dependency order (dependencies first).
	 */
	private
	void persistNodes () throws InfobitException, InfobitSecurityException
	{
		_resolvedInfobits.clear ();

		Map persistedNodes = new HashMap ();

		// Dependencies are always stored before their dependents, so a missing entry means the
		// sort is broken. This throws instead of adding a diagnostic.
		for ( Iterator nodeIterator = _orderedNodes.iterator (); nodeIterator.hasNext (); ) {
			BufferNode node = ( BufferNode ) nodeIterator.next ();

			node.setManager ( _manager );
			node.setAcl ( _acl );

			for ( Iterator depIterator = node.getDependencies ().iterator (); depIterator.hasNext (); ) {
				BufferNode dep = ( BufferNode ) depIterator.next ();
				Object resolved = persistedNodes.get ( dep );

				if ( resolved == null ) {
					String message =
						"Failed assertion: unresolved dependency of "
						+ node.getClass ().getName ()
						+ " to "
						+ dep.getClass ().getName ();

					_log.fatal ( message );
					throw new RuntimeException ( message );
				}
				else {
					node.resolveDependency ( dep, resolved );
				}
			}

			Object persisted = node.persistBuffer ();
			persistedNodes.put ( node, persisted );

			if ( node instanceof InfobitNode ) {
				InfobitNode n = ( InfobitNode ) node;
				// Only infobit results are kept for the returned list.
				_resolvedInfobits.put ( node, persisted );
			}
		}

	}


	/**
	 * Look up the {@link Infobit} generated by each {@link InfobitNode}
	 * and put the {@link Infobit}s in order to the list of
	 * returned {@link Infobit}s.
	 */
	private
	void extractInfobits () {

		_infobits.clear ();

		// Walks the parser's order, not the dependency order, so results follow the input.
		for ( Iterator nodeIterator = _bufferNodes.iterator (); nodeIterator.hasNext (); ) {
			BufferNode bn = ( BufferNode ) nodeIterator.next ();
			Infobit ib = ( Infobit ) _resolvedInfobits.get ( bn );

			if ( ib != null ) {
				_infobits.add ( ib );
			}
		}

	}


	/**
	 * Recursive depth-first-search algorithm to order nodes in reverse
	 * topological order. Colors: WHITE not visited, GRAY in progress, BLACK done.
	 */
	private
	void colorGraph ( BufferNode node ) {

		node.setColor ( BufferNode.GRAY );
		node.setDiscoverTime ( _nextTime++ );

		for ( Iterator edgeIterator = node.getEdges ().iterator (); edgeIterator.hasNext (); ) {

			BufferEdge edge = ( BufferEdge ) edgeIterator.next ();
			BufferNode end = edge.getDependency ();

			// GRAY means the target is still on the current path, so the edge closes a cycle.
			// BLACK means it is finished and is skipped.
			switch ( end.getColor () ) {
			case BufferNode.WHITE:
				colorGraph ( end );
				break;

			case BufferNode.GRAY:
				_backwardEdges.add ( edge );
				break;

			default:
			}
		}

		node.setColor ( BufferNode.BLACK );
		// The completion time is set after all reachable dependencies have finished. For example,
		// with discover times 1 and 2, the child finishes at 3 and the parent at 4.
		node.setCompleteTime ( _nextTime++ );
		_orderedNodes.add ( node );
	}


	private
	void reportCycles () {

		for ( Iterator edgeIterator = _backwardEdges.iterator (); edgeIterator.hasNext (); ) {
			BufferEdge edge = ( BufferEdge ) edgeIterator.next ();
			BufferNode node = edge.getDependency ();

			// The error is placed at the dependency end of each back edge.
			error ( node, "This node infers a cyclic dependency" );
		}

	}


	private
	void check ( InfobitNode node ) throws InfobitException {

		String name = node.getName ();
		// Whether the name exists on the server affects both the duplicate check and the reference
		// check below.
		boolean predefined = _manager.hasInfobit ( name );

		node.setPredefined ( predefined );

		// names in dangling state and valid on this
		// server are valid
		if ( node.isDangling () ) {
			node.setDangling ( !predefined );
		}
		// names to be imported found already on server are NOT valid
		else if ( predefined ) {
			error (
				node,
				"The node '" + name + "' to import already exists"
				+ " in the system." );
		}

		// names dangling and not valid return errors
		if ( node.isDangling () ) {
			error (
				node,
				"The referenced Node '" + name + "' is neither"
				+ " imported nor pre-existent in the system" );

			// Adds one message per dependent edge, each located at this node.
			for ( Iterator dependentIterator = node.getDependents ().iterator ();
				dependentIterator.hasNext ();
			) {
				BufferEdge edge = ( BufferEdge ) dependentIterator.next ();
				error (
					node,
					"Node '" + name + "' referenced from here" );
			}
		}
	}


	private
	void check ( ActualVersionNode node ) {

		if ( node.getActualVersionNode () == null ) {
			error (
				node,
				"Node '" + node.getInfobitNode ().getName () + "' has"
				+ " an undefined version set as its actual version." );
		}
	}


	private
	void error ( BufferNode node, String msg ) {

		String path = node.locateSystemID ();
		int line = node.locateLine ();
		StringBuffer b = new StringBuffer ();

		if ( path != null ) {
			b.append ( path );
			b.append ( ":" );
		}

		// The line is added only when a path was written and the line is greater than 0.
		if ( b.length () > 0 && line > 0 ) {
			b.append ( ":" );
			b.append ( line );
		}

		b.append ( " Error in import: " );
		b.append ( msg );

		_log.error ( b.toString () );

		// The column is always 0.
		_diagnostics.add (
			new ImportMessage ( path, line, 0, msg ) );
	}

}
