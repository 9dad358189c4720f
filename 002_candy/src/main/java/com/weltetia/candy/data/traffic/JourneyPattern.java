package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

/**
 * For a {@link RoutePattern} there can be many {@link JourneyPattern}s. They
 * have all the same structure fixed by the related route pattern but differ in
 * their time structure.
 * 
 */
public class JourneyPattern {

  /**
   * Nodes are each part of exactly one journey pattern. They reference the
   * route pattern and journey pattern by id for sorting. With the node index
   * the point of the route pattern can be retrieved, the node itself holds
   * the associated timespan of arrival/departure.
   * 
   */
  public class Node implements Comparable<Node> {

    private final int index;
    private final Timespan timespan;

    private Node(int index, Timespan timespan) {
      this.index = index;
      this.timespan = timespan;
    }

    /**
     * Nodes are unique by their journey pattern and their index. The sequence
     * order is by route pattern id, journey pattern id and index.
     */
    @Override
    public int compareTo(Node node) {
      // Ordering and equality use the same three keys, so compareTo returns 0 exactly when equals
      // is true. The timespan takes no part in either.
      if (this.getRoutePatternId() < node.getRoutePatternId()) {
        return -1;
      } else if (this.getRoutePatternId() > node.getRoutePatternId()) {
        return 1;
      }
      if (this.getJourneyPatternId() < node.getJourneyPatternId()) {
        return -1;
      } else if (this.getJourneyPatternId() > node.getJourneyPatternId()) {
        return 1;
      }
      if (this.index < node.index) {
        return -1;
      } else if (this.index > node.index) {
        return 1;
      }
      return 0;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      Node other = (Node) obj;
      if (index != other.index) {
        return false;
      }
      if (this.getJourneyPatternId() != other.getJourneyPatternId()) {
        return false;
      }
      if (this.getRoutePatternId() != other.getRoutePatternId()) {
        return false;
      }
      return true;
    }

    /**
     * @return the index of this node in the node array
     */
    public int getIndex() {
      return this.index;
    }

    /**
     * @return the journey pattern this node belongs to
     */
    public JourneyPattern getJourneyPattern() {
      return JourneyPattern.this;
    }

    public int getJourneyPatternId() {
      return JourneyPattern.this.patternId;
    }

    /**
     * @return the id of the route pattern this node belongs to
     */
    public int getRoutePatternId() {
      return JourneyPattern.this.routePattern.getId();
    }

    /**
     * @return the point ID identifying the point of this node
     */
    public String getPointId() {
      return JourneyPattern.this.routePattern.getNode(this.getIndex())
          .getPointId();
    }

    /**
     * @return the time of a node is that of the departure if the node is
     * attributed with a duration else it is the arrival time. For the last
     * node it is always the arrival time. Without a timespan {@code null} is
     * returned.
     */
    public Time getTime() {
      // Nodes without a timespan have no time, so callers of getDeparture and getFinalTime may see
      // null here.
      if (this.timespan == null) {
        return null;
      }
      // For arrival 10:00 and departure 10:02, an inner node returns 10:02 and the last node
      // returns 10:00. A single-time span (duration 0) returns that time either way.
      if (this.getIndex() == lastIndex()) {
        return this.timespan.firstTime();
      } else {
        if (this.timespan.getDurationSec() > 0) {
          return this.timespan.lastTime();
        } else {
          return this.timespan.firstTime();
        }
      }
    }

    /**
     * The time-span is a pair of two times (arrival, departure) or a single
     * time
     * 
     * @return the time span of a node
     */
    public Timespan getTimespan() {
      return this.timespan;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes the same fields equals compares, so equal nodes hash alike.
      result = prime * result + index;
      result = prime * result + JourneyPattern.this.patternId;
      result = prime * result + this.getRoutePatternId();
      return result;
    }

    public int lastIndex() {
      return JourneyPattern.this.nodes.length - 1;
    }

    @Override
    public String toString() {
      return getRoutePatternId() + ":" + JourneyPattern.this.patternId + "["
          + index + "] " + this.getTime();
    }
  }

  private final RoutePattern routePattern;
  private final int patternId;
  private final Node[] nodes;

  /**
   * Rejects a timespan count that differs from the route pattern size, so node i always lines up
   * with route pattern node i.
   */
  public JourneyPattern(RoutePattern routePattern, int id,
      Timespan... timespans)
      throws CandyException {
    if (timespans.length != routePattern.getSize()) {
      throw new CandyException("Mismatching size of journey pattern");
    }
    this.routePattern = routePattern;
    this.patternId = id;
    this.nodes = new Node[timespans.length];
    for (int i = 0; i < this.nodes.length; i++) {
      this.nodes[i] = new Node(i, timespans[i]);
    }
    // The first node must carry a timespan; this also makes the t0 below non-null before the loop
    // uses it.
    if (this.nodes[0].timespan == null) {
      throw new CandyException("Journey pattern has no first departure");
    }
    if (this.nodes[nodes.length - 1].timespan == null) {
      throw new CandyException("Journey pattern has no final arrival");
    }
    // Times must never decrease, but nodes without a timespan are skipped. Each time is compared
    // with the last node that had one, e.g. 10:00, null, 10:05 passes and 10:05, null, 10:01
    // throws. Equal times are allowed.
    Time t0 = this.nodes[0].getTime();
    for (int i = 1; i < this.nodes.length; i++) {
      Time t1 = this.nodes[i].getTime();
      if (t1 != null) {
        if (t1.toLong() < t0.toLong()) {
          throw new CandyException("Journey pattern has decreasing times");
        }
        t0 = t1;
      }
    }
  }

  /**
   * @return first node
   */
  public Node firstNode() {
    return this.nodes[0];
  }

  /**
   * @return the departure time, which is actually the time of the first node of
   * this journey pattern.
   */
  public Time getDeparture() {
    return this.firstNode().getTime();
  }

  /**
   * @return the time of the last node of this journey pattern
   */
  public Time getFinalTime() {
    return this.lastNode().getTime();
  }

  /**
   * @return the ID of this journey pattern
   */
  public int getId() {
    return this.patternId;
  }

  /**
   * @param index
   * @return the node of this journey pattern at the passed index
   */
  public Node getNode(int index) {
    return this.nodes[index];
  }

  /**
   * @return the route pattern this journey pattern belongs to
   */
  public RoutePattern getRoutePattern() {
    return this.routePattern;
  }

  /**
   * @return the ID of the route pattern, which is part of the identification of
   * the this instance.
   */
  public int getRoutePatternId() {
    return this.routePattern.getId();
  }

  /**
   * @return the number of nodes and points in this journey pattern
   */
  public int getSize() {
    return this.nodes.length;
  }

  /**
   * @return the time span of this journey pattern
   */
  public Timespan getTimespan() {
    return new SimpleTimespan(this.getDeparture(), this.getFinalTime());
  }

  /**
   * @return this ordered list of nodes, which is also the list of points of the
   * underlying route pattern
   */
  public Node[] list() {
    // Returns a copy of the array, so callers cannot reorder or replace nodes. The Node objects
    // themselves are shared.
    return this.nodes.clone();
  }

  /**
   * @param timespans
   * @return this journey patterns match a list of timespans
   */
  public boolean matches(Timespan... timespans) {
    // A node without a timespan only matches a null entry. Otherwise Timespan.equals decides.
    if (timespans.length != this.nodes.length) {
      return false;
    }
    for (int i = 0; i < this.nodes.length; i++) {
      Node node = this.nodes[i];
      if (node.timespan == null) {
        if (timespans[i] != null) {
          return false;
        }
      } else {
        if (!node.timespan.equals(timespans[i])) {
          return false;
        }
      }
    }
    return true;
  }
  
  public Node lastNode() {
    return nodes[nodes.length-1];
  }

  @Override
  public String toString() {
    return getRoutePatternId() + ":" + patternId;
  }
}
