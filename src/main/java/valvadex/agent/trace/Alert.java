package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

public class Alert {
	public static void autoThreadKill(String service, long threadId, String threadName, int elapsed, String msg) {
		Logger.println("ALERT", "AUTO_THREAD_KILL " + msg);
	}

	/** Warns, at most once a minute, when more transactions are active than too_many_actx_alert_limit. */
	public static void checkTooManyActiveTx(int count) {
		int limit = Configure.getInstance().too_many_actx_alert_limit;
		if (count > limit)
			Logger.println("ALERT", 60, "TOO_MANY_ACTIVE_TX count=" + count + " limit=" + limit);
	}
}
