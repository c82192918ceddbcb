/*
 * apply refreshes these from each snapshot. The setting keys drop the fields' _trace_ prefix, so
 * mtrace_poid_key sets _trace_mtrace_poid_key, and an absent key restores the default header name.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/** Multi-server trace settings: the header keys that carry the caller's ids. */
public class ConfMTrace {
	public static boolean mtrace_enabled = false;
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_caller_key = "x-valvadex-mtid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";

	public static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-valvadex-poid");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-valvadex-mtid");
		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key1", "x-valvadex-spec");
	}
}
