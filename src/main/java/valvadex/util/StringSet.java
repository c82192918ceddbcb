/*
 * Wraps a hash set of strings for membership tests; the array constructor adds each key and
 * ignores a null array.
 */
package valvadex.util;

import java.util.HashSet;

public class StringSet {
	private final HashSet<String> set = new HashSet<String>();

	public StringSet() {
	}

	public StringSet(String[] keys) {
		if (keys != null) {
			for (String k : keys)
				put(k);
		}
	}

	public void put(String key) {
		set.add(key);
	}

	public boolean hasKey(String key) {
		return set.contains(key);
	}

	public int size() {
		return set.size();
	}
}
