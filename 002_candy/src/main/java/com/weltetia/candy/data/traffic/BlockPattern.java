/*
 * Holds the ordered chain of journey patterns that one block runs, each wrapped in an inner Node
 * that knows its zero-based position and its owning pattern. The constructor rejects an empty
 * list. It also rejects a list where a pattern departs before the previous one's final time, so
 * the nodes run in time order without overlap. Node identity (equals, hashCode, compareTo) rests
 * only on the owning pattern id and the index, not on the journey pattern. Nodes of two
 * BlockPattern objects sharing an id are therefore equal, which lets DayPlan key its maps by them.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

public class BlockPattern {
	private final String patternId;
	private final Node[] nodes;
	
	public BlockPattern(String id, JourneyPattern... journeyPatterns) 
			throws CandyException {
		// At least one pattern is required because firstNode and lastNode index the array without
		// checks.
		if (journeyPatterns.length < 1)
			throw new CandyException("To few journeys in block pattern"); 
		patternId = id;
		// create node array
		nodes = new Node[journeyPatterns.length];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new Node(i, journeyPatterns[i]);
		}
		// check order
		for (int i = 1; i < nodes.length; i++) {
			JourneyPattern previousPattern = nodes[i - 1].journeyPattern;
			// Equal times pass: a pattern ending at 10:00 followed by one departing at 10:00 is
			// accepted, while a departure at 9:59 throws.
			if (nodes[i].getDeparture().toLong() < 
					previousPattern.getFinalTime().toLong())
				throw new CandyException(
					"Journey list has non increasing times");
		}
	}
	
	/** First node in block pattern */
	public Node firstNode() { return nodes[0]; }
	/** Id of block pattern */
	public String getId() { return patternId; }
	/** Node at pos, zero based */
	public Node getNode(int index) { return nodes[index]; }
	/**
	 * One node per journey pattern given to the constructor.
	 */
	public int getSize() { return nodes.length; }
	/** Last node in block pattern */
	public Node lastNode() { return nodes[nodes.length - 1]; }
	/** List of nodes along the block */
	public Node[] list() { return nodes.clone(); }
	
	@Override
	public String toString() { return patternId; } 
	
	/** Single journey position in block pattern */
	public class Node implements Comparable<Node> {
		private final int index;
		private final JourneyPattern journeyPattern;
		
		private Node(int index, JourneyPattern journeyPattern) {
			this.index = index;
			this.journeyPattern = journeyPattern;
		}
		
		@Override
		public int compareTo(Node other) {
			// Orders by block pattern id first, then by position, so node 2 of "B1" sorts before
			// node 0 of "B2".
			int n = getBlockPatternId().compareTo(other.getBlockPatternId());
			if (n != 0) return n;
			if (index < other.index) return -1;
			if (index > other.index) return 1;
			return 0;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Node other = (Node) obj;
			// Compares the enclosing pattern id with the other node's id; the journey patterns are
			// not compared.
			if (patternId == null) {
				if (other.getBlockPatternId() != null)
					return false;
			} else if (!patternId.equals(other.getBlockPatternId()))
				return false;
			if (index != other.index)
				return false;
			return true;
		}

		public BlockPattern getBlockPattern() { return BlockPattern.this; }
		public String getBlockPatternId() { return BlockPattern.this.patternId; }
		public Time getDeparture() { return journeyPattern.getDeparture(); }
		public int getIndex() { return index; }
		public JourneyPattern getJourneyPattern() { return journeyPattern; }
		public int getJourneyPatternId() { return journeyPattern.getId(); }
		public RoutePattern getRoutePattern() {
			return journeyPattern.getRoutePattern(); }
		public int getRoutePatternId() {
			return journeyPattern.getRoutePatternId(); }
		public Timespan getTimespan() { return journeyPattern.getTimespan(); }
		
		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal nodes hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((patternId == null) ? 0 : patternId.hashCode());
			result = prime * result + index;
			return result;
		}
		
		/**
		 * Same value for every node of one block pattern, one less than getSize.
		 */
		public int lastIndex() { return nodes.length - 1; }
		
		@Override
		public String toString() {
			return patternId + "[" + index + "]";
		}
	}
}
