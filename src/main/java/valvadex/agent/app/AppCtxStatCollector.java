/*
 * Counts active transactions per application context name in a three-slot array. trigger logs each
 * name's counts in sorted order and then clears them, so each log covers only the calls since the
 * last trigger.
 */
package valvadex.agent.app;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import valvadex.agent.Logger;

/** Active transactions by application context, logged and reset at each trigger. */
public class AppCtxStatCollector {
	private static final AppCtxStatCollector instance = new AppCtxStatCollector();

	public static AppCtxStatCollector getInstance() {
		return instance;
	}

	private final Map<String, int[]> active = new TreeMap<String, int[]>();

	public synchronized void activeTx(String appctx, int div) {
		if (appctx == null)
			return;
		int[] slice = active.get(appctx);
		if (slice == null)
			active.put(appctx, slice = new int[3]);
		// div must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
		slice[div]++;
	}

	public synchronized void trigger(long time) {
		for (Map.Entry<String, int[]> e : active.entrySet())
			Logger.println("AppCtx", e.getKey() + " active=" + Arrays.toString(e.getValue()));
		active.clear();
	}
}
