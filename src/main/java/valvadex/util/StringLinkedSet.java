/*
 * Collects strings without duplicates in first-insertion order and returns them as an array in
 * that order.
 */
package valvadex.util;

import java.util.LinkedHashSet;

public class StringLinkedSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public void put(String s) {
		set.add(s);
	}

	public boolean contains(String s) {
		return set.contains(s);
	}

	public String[] getArray() {
		return set.toArray(new String[set.size()]);
	}
}
