package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live transactions by txid, and the one attached to each thread. */
public class TraceContextManager {
	private static final Map<Long, TraceContext> contexts = new ConcurrentHashMap<Long, TraceContext>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static void start(TraceContext ctx) {
		contexts.put(ctx.txid, ctx);
		attach(ctx);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	/** Removes the transaction and detaches it from this thread. */
	public static void end(long txid) {
		contexts.remove(txid);
		TraceContext ctx = local.get();
		if (ctx != null && ctx.txid == txid)
			local.remove();
	}

	/** Removes the transaction from the live list; used from threads that do not run it. */
	public static void endAsync(long txid) {
		contexts.remove(txid);
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return Collections.enumeration(new ArrayList<TraceContext>(contexts.values()));
	}

	public static int size() {
		return contexts.size();
	}
}
