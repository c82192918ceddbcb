package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named callbacks run after each configuration reload; a name added again replaces its callback. */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		Runnable[] list;
		synchronized (ConfObserver.class) {
			list = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable ignore) {
			}
		}
	}
}
