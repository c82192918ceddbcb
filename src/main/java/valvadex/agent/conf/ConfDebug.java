/*
 * Holds the debug_gc_oldgen_enabled switch, which stays off unless the configuration sets it to
 * true.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDebug {
	public static boolean debug_gc_oldgen_enabled = false;

	public static void apply(Configure conf) {
		debug_gc_oldgen_enabled = conf.getBoolean("debug_gc_oldgen_enabled", false);
	}
}
