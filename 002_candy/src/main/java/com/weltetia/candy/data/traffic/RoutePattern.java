/*
 * Holds an ordered, fixed list of point ids under an int pattern id, each wrapped in a Node that
 * knows its position and its owning pattern. Construction requires at least two points and no null
 * ids. matches compares a given id list to this one position by position.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;

public class RoutePattern {
	/**
	 * Nodes compare, equal and hash by pattern id and index only, so two nodes at the same
	 * position of patterns with the same id are equal even if their point ids differ.
	 */
	public class Node implements Comparable<Node> {
		private final int index;
		private final String pointId;
		private Node(int index, String pointId) {
			this.index=index;
			this.pointId=pointId;
		}
		/**
		 * Orders first by pattern id, then by position, so sorted nodes group by pattern and
		 * follow the route order.
		 */
		@Override
		public int compareTo(Node other) {
			if (getRoutePatternId()<other.getRoutePatternId()) return -1;
			if (getRoutePatternId()>other.getRoutePatternId()) return 1;
			if (index<other.index) return -1;
			if (index>other.index) return 1;
			return 0;
		}
		@Override
		public boolean equals(Object obj) {
			if (this==obj) return true;
			if (obj==null) return false;
			if (getClass()!=obj.getClass()) return false;
			final Node other=(Node)obj;
			if (index!=other.index) return false;
			if (patternId!=other.getRoutePatternId()) return false;
			return true;
		}
		public int getIndex() {
			return index;
		}
		public String getPointId() {
			return pointId;
		}
		public RoutePattern getRoutePattern() {
			return RoutePattern.this;
		}
		public int getRoutePatternId() {
			return RoutePattern.this.patternId;
		}
		@Override
		public int hashCode() {
			final int prime=31;
			int result=1;
			result=prime*result+index;
			result=prime*result+RoutePattern.this.patternId;
			return result;
		}
		/**
		 * Position of the last node in the owning pattern, one less than its size.
		 */
		public int lastIndex() {
			return RoutePattern.this.nodes.length-1;
		}
		@Override
		public String toString() {
			return RoutePattern.this.patternId+"["+index+"]";
		}
	}
	private final int patternId;
	private final Node[] nodes;
	/**
	 * Throws for fewer than two ids or for any null id; the node array is built in the given
	 * order, with node i holding pointIds[i].
	 */
	public RoutePattern(int id, String... pointIds) throws CandyException {
		if (pointIds.length<2) throw new CandyException("To few points in route pattern");
		this.patternId=id;
		this.nodes=new Node[pointIds.length];
		for (int i=0;i<this.nodes.length;i++) {
			final String pointId=pointIds[i];
			if (pointId==null) throw new CandyException("Route pattern cannot have null points");
			this.nodes[i]=new Node(i, pointId);
		}
	}
	public Node firstNode() {
		return nodes[0];
	}
	public int getId() {
		return this.patternId;
	}
	public Node getNode(int index) {
		return nodes[index];
	}
	public int getSize() {
		return this.nodes.length;
	}
	public Node lastNode() {
		return this.nodes[this.nodes.length-1];
	}
	/**
	 * A new array each call, so callers cannot reorder the pattern, though the Node objects are
	 * shared.
	 */
	public Node[] list() {
		return this.nodes.clone();
	}
	String[] listPointIds() {
		final String[] pointIds=new String[this.nodes.length];
		for (int i=0;i<this.nodes.length;i++) {
			pointIds[i]=this.nodes[i].pointId;
		}
		return pointIds;
	}
	/**
	 * True only for the same length and equal ids at every position; a null entry in pointIds
	 * never matches.
	 */
	public boolean matches(String... pointIds) {
		if (pointIds.length!=this.nodes.length) return false;
		for (int i=0;i<this.nodes.length;i++) {
			if (!this.nodes[i].pointId.equals(pointIds[i])) return false;
		}
		return true;
	}
	@Override
	public String toString() {
		return Integer.toString(patternId);
	}
}
