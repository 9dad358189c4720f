package com.weltetia.gaia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * LocationTree is a class intended for storage of data associated with Locations in a direct access location indexed tree.
 * 
 * @param DATA_TYPE Type of object to associate with Locations inserted in the LocationTree
 */
public class LocationTree<DATA_TYPE> {
	
	/**
	 * An axis-aligned box in radians with inclusive minimums and exclusive maximums.
	 */
	private static class Bound {
		double minLatitude;
		double minLongitude;
		double maxLatitude;
		double maxLongitude;
		
		Bound(Bound other) {
			this(
				other.minLatitude, other.minLongitude,
				other.maxLatitude, other.maxLongitude);
		}
		
		Bound(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
			this.minLatitude = minLatitude;
			this.minLongitude = minLongitude;
			this.maxLatitude = maxLatitude;
			this.maxLongitude = maxLongitude;
		}
		
		/**
		 * This is a zero-size box, so contains() is false even for the location it was built from
		 * until it is distended.
		 */
		Bound(Location location) {
			this(
				location.getLatitude().get(), location.getLongitude().get(),
				location.getLatitude().get(), location.getLongitude().get());
		}
		
		boolean contains(Location location) {
			double latitude = location.getLatitude().get();
			double longitude = location.getLongitude().get();
			return minLatitude <= latitude && latitude < maxLatitude &&
				minLongitude <= longitude && longitude < maxLongitude;
		}
		
		/**
		 * Maximums are set one RAD_PRECISION above the point so the exclusive upper bound still
		 * contains it. A single point cannot be below the minimum and above the maximum at once.
		 */
		void distendToContain(Location location) {
			if (location.getLatitude().get() < minLatitude) {
				minLatitude = location.getLatitude().get();
			} else if (location.getLatitude().get() >= maxLatitude) {
				maxLatitude = location.getLatitude().get() + Angle.RAD_PRECISION;  // upper bound is exclusive
			}
			if (location.getLongitude().get() < minLongitude) {
				minLongitude = location.getLongitude().get();
			} else if (location.getLongitude().get() >= maxLongitude) {
				maxLongitude = location.getLongitude().get() + Angle.RAD_PRECISION;  // upper bound is exclusive
			}
		}
		
		boolean intersects(Circle circle) {
			if (contains(circle.getCenter()))
				return true;  // in the bound, must intersect
			
			// The box's place nearest to the circle center lies on the center's meridian when the
			// center is within the box's longitudes, else on the box edge nearest in longitude,
			// across 180° too. On that meridian it lies where the great circle through the center
			// meets it at right angles, clamped into the box; more than 90° of longitude away it is
			// the box's lowest or highest latitude. The circle reaches the box when it contains
			// that place.
			double centerLatitude = circle.getCenter().getLatitude().get();
			double centerLongitude = circle.getCenter().getLongitude().get();
			double longitude = centerLongitude;
			if (longitude < minLongitude || longitude > maxLongitude) {
				longitude = Math.abs(Math.IEEEremainder(centerLongitude - minLongitude, 2 * Math.PI))
					< Math.abs(Math.IEEEremainder(centerLongitude - maxLongitude, 2 * Math.PI)) ? minLongitude : maxLongitude;
			}
			double cosLongitude = Math.cos(centerLongitude - longitude);
			double latitude = Math.max(minLatitude, Math.min(maxLatitude,
				Math.atan2(Math.sin(centerLatitude), Math.cos(centerLatitude) * cosLongitude)));
			if (circle.contains(new Location(latitude, longitude, Angle.Unit.RAD)))
				return true;
			return cosLongitude < 0 && (circle.contains(new Location(minLatitude, longitude, Angle.Unit.RAD))
				|| circle.contains(new Location(maxLatitude, longitude, Angle.Unit.RAD)));
		}
	}
	
	/**
	 * Class Entry is the core of the LocationTree. Each Entry is for one {@link Location} and holds a list of associated objects of type DATA_TYPE.
	 * 
	 * @param DATA_TYPE Type of objects
	 */
	public static class Entry<DATA_TYPE> {
				
		private final Location location;
		/**
		 * The same value may be added many times; list() returns this live list, not a copy.
		 */
		private final List<DATA_TYPE> valueList = new ArrayList<DATA_TYPE>();
		
		/** Private constructor, there is no need to create Entry from outside.*/
		private Entry(Location location) {
			this.location = location;
		}
		
		/**
		 * Returns the {@link Location} associated with this Entry.
		 * @return Location of Entry
		 */
		public Location getLocation() {
			return location;
		}
		
		/**
		 * Returns the list of objects associated with the present Entry's {@link Location}.
		 * @return List<DATA_TYPE> of objects
		 */
		public Collection<DATA_TYPE> list() {
			return valueList;
		}
	}
		
	private enum Side {
		LEFT,
		RIGHT
	}
	
	private enum SplitType {
		LATITUDE,
		LONGITUDE
	}
	
	/** Inner private class. Tree element. */
	private class Node {
		final int level;
		final Bound bound;
		final Entry<DATA_TYPE> entry;
		Node left;
		Node right;
		
		Node(int level, Bound bound, Entry<DATA_TYPE> entry) {
			this.level = level;
			this.bound = bound;
			this.entry = entry;
			left = null;
			right = null;
			// Every Node creation updates the tree-wide size and depth, which is why balance
			// resets both before rebuilding.
			if (level > depth)
				depth = level;
			++size;
		}
		
		Node(int level, Bound bound, Location location) {
			this(level, bound, new Entry<DATA_TYPE>(location));
		}
		
		/** Collects the contained {@link Entry Entries} into the given list.  */
		void collect(List<Entry<DATA_TYPE>> list) {
			list.add(entry);
			if (left != null)
				left.collect(list);
			if (right != null)
				right.collect(list);
		}
		
		/** Returns the number of {@link Entry Entries} in present Node (myself, left and right). */
		int count() {
			return 1 + (left != null ? left.count() : 0) + (right != null ? right.count() : 0);
		}
		
		double getRadLatitude() {
			return entry.getLocation().getLatitude().get();
		}
		
		double getRadLongitude() {
			return entry.getLocation().getLongitude().get();
		}
		
		/**
		 * Ties go RIGHT, matching splitBound where the left box's exclusive maximum is the node's
		 * own coordinate.
		 */
		Side getSide(Location location) {
			
			if (getSplitType() == SplitType.LATITUDE &&
				location.getLatitude().get() < getRadLatitude()) {
				return Side.LEFT;
			}
			if (getSplitType() == SplitType.LONGITUDE &&
				location.getLongitude().get() < getRadLongitude()) {
				return Side.LEFT;
			}
			return Side.RIGHT;
		}
		
		SplitType getSplitType() {
			// Even levels split by latitude and odd levels by longitude.
			return (level % 2) == 0 ? SplitType.LATITUDE : SplitType.LONGITUDE;
		}
		
		/** Inserts the {@link Entry Entries} in given list in the Node subtree. */
		void insert(ArrayList<Entry<DATA_TYPE>> list) {
			
			// Partitions the entries around this node, then makes each side's central entry the
			// child and recurses with the rest.
			ArrayList<Entry<DATA_TYPE>> left = new ArrayList<Entry<DATA_TYPE>>();
			ArrayList<Entry<DATA_TYPE>> right = new ArrayList<Entry<DATA_TYPE>>();
			
			for (Entry<DATA_TYPE> _entry : list) {
				bound.distendToContain(_entry.location);
				if (getSide(_entry.location) == Side.LEFT) {
					left.add(_entry);
				} else {
					right.add(_entry);
				}
			}
			if (!left.isEmpty()) {
				Bound leftBound = splitBound(Side.LEFT);
				if (getSplitType() == SplitType.LATITUDE) {
					Entry<DATA_TYPE> entry = popCenter(left);
					this.left = new Node(level + 1, leftBound, entry);
					this.left.insert(left);
				} else {
					Entry<DATA_TYPE> entry = popCenter(left);
					this.left = new Node(level + 1, leftBound, entry);
					this.left.insert(left);
				}
				
			}
			if (!right.isEmpty()) {
				Bound rightBound = splitBound(Side.RIGHT);
				if (getSplitType() == SplitType.LATITUDE) {
					Entry<DATA_TYPE> entry = popCenter(right);
					this.right = new Node(level + 1, rightBound, entry);
					this.right.insert(right);
				} else {
					Entry<DATA_TYPE> entry = popCenter(right);
					this.right = new Node(level + 1, rightBound, entry);
					this.right.insert(right);
				}			
			}
		}
		
		/** Inserts the Entry for given location in the Node subtree. */
		Node insert(Location location) {
			
			// Equality allows 0.1 m, so a nearby location reuses this entry and receives its
			// values.
			if (location.equals(this.entry.location)) {
				return this;
			}
			// Widens this node's bound by the inserted location, so the child box cut from it holds
			// that location too.
			bound.distendToContain(location);
			if (getSide(location) == Side.LEFT) {
				if (this.left != null)
					return left.insert(location);
				else {
					Bound leftBound = splitBound(Side.LEFT);
					this.left = new Node(level + 1, leftBound, location);
					return this.left;
				}
			} else {
				if (this.right != null)
					return right.insert(location);
				else {
					Bound rightBound = splitBound(Side.RIGHT);
					this.right = new Node(level + 1, rightBound, location);
					return this.right;
				}
			}
		}
		
		/**
		 * The child box is a copy of this node's box with one side cut at this node's coordinate
		 * on the split axis.
		 */
		Bound splitBound(Side side) {
			Bound b = new Bound(bound);
			if (getSplitType() == SplitType.LATITUDE) {
				if (side == Side.LEFT) {
					b.maxLatitude = getRadLatitude();
				} else {
					b.minLatitude = getRadLatitude();
				}
			} else {
				if (side == Side.LEFT) {
					b.maxLongitude = getRadLongitude();
				} else {
					b.minLongitude = getRadLongitude();
				}
			}
			return b;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
				
			for (int i = 0; i < level; ++i)
				builder.append("   ");
			// Each line shows the subtree's node count, then the location, indented three spaces
			// per level.
			builder.append(count()).append(' ');
			builder.append(entry.location).append('\n');
			if (this.left != null)
				builder.append(this.left.toString());
			if (this.right != null)
				builder.append(this.right.toString());
			return builder.toString();
		}
	}
	
	/** Root of the tree. Has one Entry. */
	private Node root = null;
	
	private int size = 0;
	
	private int depth = -1;
	
	/**
	 * Latest inserts have not been accounted for in the tree balance. For performance reasons, inserts will not account for their
	 * contribution to the balance until the balance is needed. Tree will balance itself when doing geographical searches.
	 */
	private boolean isBalanced = false;
	
	/**
	 * Creates an LocationTree without a center Location. The LocationTree will acquire a center for efficient tree balance.
	 */
	public LocationTree() {
	}
	
	/**
	 * Scans present tree and balances its nodes.
	 */
	private void balance() {			
		
		// Balancing is lazy: inserts only clear the flag, and searches rebuild the tree.
		if (isBalanced)  // Shall we really balance?
			return;
		// With fewer than three nodes the shape cannot improve.
		if (size < 3) {  // trivial case
			isBalanced = true;
			return;
		}
		
		ArrayList<Entry<DATA_TYPE>> list = new ArrayList<Entry<DATA_TYPE>>();
		root.collect(list);
		if (!list.isEmpty()) {
			// nodes are rebuilt and counted again
			size = 0;
			depth = -1;
			Entry<DATA_TYPE> entry = popCenter(list);
			// The root box starts at zero size and is distended by insert(list).
			root = new Node(0, new Bound(entry.location), entry);
			root.insert(list);
		}
		isBalanced = true;
	}
	
	public void clear() {
		root = null;
		depth = -1;
		size = 0;
		isBalanced = false;
	}
	
	/**
	 * Returns current center of LocationTree, after balancing.
	 */
	public Entry<DATA_TYPE> getCenter() {
		
		if (root == null)
			return null;
		// Balancing may rebuild the whole tree, so the root entry can change after new inserts.
		balance();
		return root.entry;
	}
	
	/** Returns the current tree maximum depth, after latest balance. */
	public int getDepth() {
		// Depth is -1 for an empty tree and 0 for a root alone. New node inserts update it too,
		// not only balancing.
		return depth;
	}
	
	/**
	 * Seeks the Entry with given {@link Location} within the tree.
	 * 
	 * @param location Location sought for
	 * @return Entry at this location or null if the tree does not contain this location
	 */
	public Entry<DATA_TYPE> getEntry(final Location location) {
		
		if (root == null || location == null)
			return null;
		balance();
		// Descends only into children whose box contains the location; the match itself uses the
		// 0.1 m equality.
		class Finder {
			Node find(Node node, Location location) {
				if (node.entry.location.equals(location))
					return node;
				if (node.left != null && node.left.bound.contains(location)) {
					Node find = find(node.left, location);
					if (find != null)
						return find;
				}
				if (node.right != null && node.right.bound.contains(location)) {
					return find(node.right, location);
				}
				return null;
			}
		}
		Finder finder = new Finder();
		Node node = finder.find(root, location);
		if (node == null)
			return null;
		return node.entry;
	}
	
	/**
	 * Finds the {@link Entry Entry} for location nearest to given {@link Location}, for distance up to radius.
	 * 
	 * @param location Location
	 * @param radius Crow-fly distance from location
	 * @return Entry found
	 */
	public Entry<DATA_TYPE> getNearestEntry(final Location location, int radius) {
		
		if (root == null || location == null)
			return null;
		balance();
		class Finder {
			Entry<DATA_TYPE> nearest = null;
			double nearestDistance = Double.MAX_VALUE;
			/**
			 * The radius is in meters.
			 */
			final Circle circle = new Circle(location, radius);
			
			void find(Node node) {
				if (circle.contains(node.entry.location)) {
					double d = location.getDistanceTo(node.entry.location);
					// The strict comparison keeps the first entry found among equal distances.
					if (d < nearestDistance) {
						nearestDistance = d;
						nearest = node.entry;
					}
				}
				if (node.left != null && node.left.bound.intersects(circle)) {
					find(node.left);
				}
				if (node.right != null && node.right.bound.intersects(circle)) {
					find(node.right);
				}
			}
		}
		Finder finder = new Finder();
		finder.find(root);
		return finder.nearest;
	}
	
	/**
	 * Returns the number of locations present in the tree.
	 * @return int number of locations in tree
	 */
	public int getSize() {
		// Counts distinct locations (nodes), not stored values.
		return size;
	}
	
	/**
	 * Inserts data in the tree at the Entry associated with given {@link Location}. Creates this Entry if needed.
	 * 
	 * @param location Location to look for or create for insert
	 * @param values varargs of values to add to Entry's list
	 */
	public void insert(
			final Location location,
			final DATA_TYPE... values) {
		
		Node node;
		if (this.root == null) {
			// Resets depth to -1 so that creating the root sets depth 0 and size 1.
			clear();  // to reset the depth (-1 after this)
			root = new Node(0, new Bound(location), location);
			node = root;
		} else {
			isBalanced = false;
			// A location within 0.1 m of an existing one returns that existing node.
			node = root.insert(location);
		}
		// With no values an entry is still created, with an empty list.
		for (DATA_TYPE value : values) {
			node.entry.valueList.add(value);
		}
	}
	
	/** Returns whether the current instance is empty or not. */
	public boolean isEmpty() {
		return size == 0;
	}
	
	/**
	 * Does not balance first; values come in pre-order of the current tree.
	 */
	public Collection<DATA_TYPE> list() {
		
		List<DATA_TYPE> list = new ArrayList<DATA_TYPE>();
		for (Entry<DATA_TYPE> entry : listEntries()) {
			for (DATA_TYPE _value : entry.list()) {
				list.add(_value);
			}
		}
		return list;
	}
	
	/**
	 * Returns all values within a given crow-fly distance from a {@link Location}.
	 * 
	 * @param center Location
	 * @param locationRadius Crow-fly distance from center
	 * @return Collection<DATA_TYPE> all values of entries within locationRadius from center
	 */
	public Collection<DATA_TYPE> list(Location center, int locationRadius) {
		
		List<DATA_TYPE> list = new ArrayList<DATA_TYPE>();
		for (Entry<DATA_TYPE> entry : listEntries(center, locationRadius)) {
			for (DATA_TYPE _value : entry.list()) {
				list.add(_value);
			}
		}
		return list;
	}
	
	/** Returns all entries in the tree. */
	public Collection<Entry<DATA_TYPE>> listEntries() {
		
		List<Entry<DATA_TYPE>> list = new ArrayList<Entry<DATA_TYPE>>();
		if (root != null)
			root.collect(list);
		return list;
	}
	
	/**
	 * Returns all entries within a given crow-fly distance from a {@link Location}.
	 * 
	 * @param center Location
	 * @param locationRadius Crow-fly distance from center
	 * @return List<Entry<DATA_TYPE>> all entries within locationRadius from center
	 */
	public Collection<Entry<DATA_TYPE>> listEntries(final Location center, int locationRadius) {
		
		final List<Entry<DATA_TYPE>> list = new ArrayList<Entry<DATA_TYPE>>();
		if (root == null || center == null)
			return list;
		balance();
		final Circle circle = new Circle(center, locationRadius);
		class Finder {
			void find(Node node) {
				if (circle.contains(node.entry.location)) {
					list.add(node.entry);
				}
				if (node.left != null && node.left.bound.intersects(circle)) {
					find(node.left);
				}
				if (node.right != null && node.right.bound.intersects(circle)) {
					find(node.right);
				}
			}
		}
		Finder finder = new Finder();
		finder.find(root);
		return list;
	}
	
	/**
	 * Finds the total distances of all entries in the list to all others and returns the entry with minimum total. It extracts and removes it
	 * from the list.
	 * 
	 * @param entries entries to find central among
	 * @return the entry with minimum total distance to all others.
	 */
	private Entry<DATA_TYPE> popCenter(ArrayList<Entry<DATA_TYPE>> entries) {
		
		// O(n²) distance calls. Equal totals share a key, so the later index wins. Example: points
		// 1 km apart in a line, A-B-C, give totals 2, 1, 2 (the sum of each one's distances to the
		// others), so B is popped.
		TreeMap<Double, Integer> totalDistanceMap = new TreeMap<Double, Integer>();
		for (int i = 0; i < entries.size(); ++i) {
			Location origin = entries.get(i).location;
			double totalDistance = 0;
			for (int j = 0; j < entries.size(); ++j) {
				Location target = entries.get(j).location;
				totalDistance += origin.getDistanceTo(target);
			}
			totalDistanceMap.put(totalDistance, i);
		}
		// The list must be non-empty; firstEntry would be null for an empty map.
		int index = totalDistanceMap.firstEntry().getValue();
		Entry<DATA_TYPE> center = entries.get(index);
		entries.remove(index);
		return center;
	}
	
	/** Computes and returns a pseudo-visual representation of the tree in the form of a branched String. */
	public String toString() {
		
		// An empty tree returns null, not an empty string.
		if (root == null)
			return null;
		return root.toString();
	}
}
