/*
 * Holds weaving_auto_enabled, which stays true unless the configuration sets it to false.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfWeaving {
	public static boolean weaving_auto_enabled = true;

	public static void apply(Configure conf) {
		weaving_auto_enabled = conf.getBoolean("weaving_auto_enabled", true);
	}
}
