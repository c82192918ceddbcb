package valvadex.util;

import java.util.LinkedHashMap;

public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> map = new LinkedHashMap<Integer, V>();

	/** The value for key, made by create and kept when absent. */
	public synchronized V intern(int key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	protected V create(int key) {
		return null;
	}

	public synchronized void clear() {
		map.clear();
	}
}
