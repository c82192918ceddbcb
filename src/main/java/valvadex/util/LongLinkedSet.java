/*
 * Holds longs in first-insertion order, dropping the oldest on put once the size passes max, which
 * is unbounded by default.
 */
package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** Insertion-ordered set that drops its oldest value beyond max. */
public class LongLinkedSet {
	private final LinkedHashSet<Long> set = new LinkedHashSet<Long>();
	private int max = Integer.MAX_VALUE;

	public LongLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean contains(long v) {
		return set.contains(v);
	}

	public synchronized void put(long v) {
		set.add(v);
		// Re-adding a present value keeps its old place, so with max 2, putting 1, 2, 1, 3 leaves
		// 2 and 3.
		Iterator<Long> it = set.iterator();
		while (set.size() > max && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public synchronized void clear() {
		set.clear();
	}
}
