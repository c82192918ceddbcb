package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public void add(int v) {
		set.add(v);
	}

	public boolean contains(int v) {
		return set.contains(v);
	}

	public int size() {
		return set.size();
	}
}
