package it.quariza.treenewsstand.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Symbol table keyed by intervals, ordered by left then right endpoint, that finds every interval
 * intersecting a query interval.
 */
public class IntervalST<V> {

	private final TreeMap<Interval1D, V> map = new TreeMap<Interval1D, V>();

	/**
	 * An interval already present gets the new value.
	 */
	public void put(Interval1D interval, V value) {
		map.put(interval, value);
	}

	public V get(Interval1D interval) {
		return map.get(interval);
	}

	/**
	 * Every stored interval that intersects the query, in key order. Only keys starting at or
	 * before the query's right end can intersect it, so the scan stops there.
	 */
	public Iterable<Interval1D> searchAll(Interval1D query) {
		List<Interval1D> result = new ArrayList<Interval1D>();
		Interval1D bound = new Interval1D(query.high, Integer.MAX_VALUE);
		for (Map.Entry<Interval1D, V> entry : map.headMap(bound, true).entrySet()) {
			if (entry.getKey().intersects(query)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
