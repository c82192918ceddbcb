/*
 * A single instance logs every thread's name, state and frames as one log line; a one-minute guard
 * drops triggers that come sooner.
 */
package valvadex.agent.counter.meter;

import java.util.Map;

import valvadex.agent.Logger;

/** Logs the stacks of all threads when triggered, at most once a minute. */
public class ThreadDump {
	private static ThreadDump instance;
	private long last;

	public static synchronized ThreadDump getInstance() {
		if (instance == null)
			instance = new ThreadDump();
		return instance;
	}

	public static void trigger() {
		getInstance().dump();
	}

	private synchronized void dump() {
		long now = System.currentTimeMillis();
		// last starts at 0, so the first trigger always dumps; a second trigger 30 seconds later
		// returns with nothing logged.
		if (now - last < 60000)
			return;
		last = now;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			sb.append('\n').append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState());
			for (StackTraceElement se : e.getValue())
				sb.append("\n\tat ").append(se);
		}
		Logger.println("ThreadDump", sb.toString());
	}
}
