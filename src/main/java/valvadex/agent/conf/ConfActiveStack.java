/*
 * Holds the stack-sampling settings as static fields that apply rebuilds from a Configure
 * snapshot, plus a helper that tells idle stacks apart. The initial values equal apply's defaults,
 * so readers that run before the first apply see the same values as an empty configuration.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

public class ConfActiveStack {
	public static boolean active_stack_enabled = true;
	public static int active_stack_second = 10;
	public static boolean active_stack_zip_enabled = false;
	public static boolean async_stack_enabled = true;
	public static int async_stack_second = 10;
	public static int async_stack_count = 100;
	public static int async_callstack_depth = 50;
	public static boolean async_stack_thread_name_enabled = false;
	/** Comma list of thread name patterns ('*' wildcard) whose stacks are sampled. */
	public static String async_thread_match = "";
	/**
	 * Rebuilt in full and assigned in one step at the end of apply, so readers see either the old
	 * array or the new one, never a half-filled one.
	 */
	public static StrMatch[] _async_thread_match_set = new StrMatch[0];

	public static synchronized void apply(Configure conf) {
		active_stack_enabled = conf.getBoolean("active_stack_enabled", true);
		active_stack_second = conf.getInt("active_stack_second", 10);
		active_stack_zip_enabled = conf.getBoolean("active_stack_zip_enabled", false);
		async_stack_enabled = conf.getBoolean("async_stack_enabled", true);
		async_stack_second = conf.getInt("async_stack_second", 10);
		async_stack_count = conf.getInt("async_stack_count", 100);
		async_callstack_depth = conf.getInt("async_callstack_depth", 50);
		async_stack_thread_name_enabled = conf.getBoolean("async_stack_thread_name_enabled", false);
		async_thread_match = conf.getValue("async_thread_match", "");
		String[] items = StringUtil.tokenizer(async_thread_match, ",");
		StrMatch[] set = new StrMatch[items.length];
		for (int i = 0; i < items.length; i++)
			set[i] = new StrMatch(items[i]);
		_async_thread_match_set = set;
	}

	/** True when the thread shows no stack or waits parked. */
	public static boolean isEmptyOrParking(StackTraceElement[] se) {
		if (se == null || se.length == 0)
			return true;
		// Only the top frame decides. A thread whose top frame is Unsafe.park, in the sun.misc or
		// the jdk.internal.misc package, counts as parked; a thread waiting in Object.wait, for
		// example, does not.
		String top = se[0].getClassName() + "." + se[0].getMethodName();
		return top.equals("sun.misc.Unsafe.park") || top.equals("jdk.internal.misc.Unsafe.park");
	}
}
