package valvadex.util;

import java.util.LinkedHashMap;

public class LinkedMap<K, V> {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	/** The value for key, made by create and kept when absent. */
	public synchronized V intern(K key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	protected V create(K key) {
		return null;
	}

	public synchronized void clear() {
		map.clear();
	}
}
