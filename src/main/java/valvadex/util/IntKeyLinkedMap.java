package valvadex.util;

/** A LinkedMap keyed by int, whose create hook takes the int key. */
public class IntKeyLinkedMap<V> extends LinkedMap<Integer, V> {
	public V intern(int key) {
		return intern(Integer.valueOf(key));
	}

	protected final V create(Integer key) {
		return create(key.intValue());
	}

	protected V create(int key) {
		return null;
	}
}
