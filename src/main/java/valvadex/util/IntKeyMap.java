package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class IntKeyMap<V> {
	private final LinkedHashMap<Integer, IntKeyEntry> map = new LinkedHashMap<Integer, IntKeyEntry>();

	public synchronized int size() {
		return map.size();
	}

	public synchronized Enumeration<IntKeyEntry> entries() {
		return Collections.enumeration(new ArrayList<IntKeyEntry>(map.values()));
	}

	public static class IntKeyEntry {
		private final Object value;

		IntKeyEntry(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}
}
