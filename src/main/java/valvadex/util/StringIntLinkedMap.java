package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bounded string-to-int map: get gives 0 on a miss and the oldest entry goes beyond max. */
public class StringIntLinkedMap {
	private int max = Integer.MAX_VALUE;
	private final LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>() {
		protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
			return size() > max;
		}
	};

	public StringIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized void put(String key, int value) {
		map.put(key, value);
	}
}
