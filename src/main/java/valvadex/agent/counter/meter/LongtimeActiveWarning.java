/*
 * One daemon thread, started on the first getInstance, checks the live trace contexts every 10
 * seconds and logs each open one whose elapsed time exceeds long_active_alert_limit.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.ThreadUtil;

/** Every 10 seconds, warns of each live transaction older than long_active_alert_limit ms. */
public class LongtimeActiveWarning extends Thread {
	private static LongtimeActiveWarning instance;

	public static synchronized LongtimeActiveWarning getInstance() {
		if (instance == null) {
			instance = new LongtimeActiveWarning();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			ThreadUtil.sleep(10000);
			// Re-read each cycle; a value of 0 or less skips the scan. Example: with a limit of
			// 30000, a transaction at 31000 ms is logged, and logged again every 10 seconds until
			// it closes.
			long limit = conf.long_active_alert_limit;
			Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
			while (limit > 0 && en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				int elapsed = ctx.getElapsedTime();
				if (!ctx.closed && elapsed > limit)
					Logger.println("LongActive", "txid=" + ctx.txid + " " + ctx.service_name + " elapsed=" + elapsed);
			}
		}
	}
}
