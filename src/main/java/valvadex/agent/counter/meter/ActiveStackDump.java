/*
 * A single daemon thread, started on the first getInstance, wakes every active_stack_second
 * seconds and walks the live trace contexts while active_stack_enabled holds. For each open
 * context that has a thread and addActiveTxListEnabled set, it builds an ActiveStackPack1 of frame
 * hashes, registers the service name and each frame with DataTextAgent, and queues the pack.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.ThreadUtil;

/** Every active_stack_second, sends the stack of each live transaction's thread. */
public class ActiveStackDump extends Thread {
	private static ActiveStackDump instance;

	public static synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		while (true) {
			// Never less than 2 seconds, so 0 or a negative setting waits 2 seconds; the value is
			// read each cycle, so a reload applies from the next wait.
			ThreadUtil.sleep(Math.max(2, ConfActiveStack.active_stack_second) * 1000L);
			if (ConfActiveStack.active_stack_enabled)
				process();
		}
	}

	void process() {
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			Thread thread = ctx.thread;
			if (ctx.closed || thread == null || !ctx.addActiveTxListEnabled)
				continue;
			// Taken from another thread while that thread runs, so it is a snapshot that may
			// already be out of date once the pack is built.
			StackTraceElement[] se = thread.getStackTrace();
			ActiveStackPack1 pack = new ActiveStackPack1();
			pack.time = DateUtil.currentTime();
			pack.activeStackId = KeyGen.next();
			pack.txid = ctx.txid;
			pack.service = ctx.service_hash;
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			// Keeps at most async_callstack_depth frames, counted from the top of the stack.
			int max = Math.min(se.length, ConfActiveStack.async_callstack_depth);
			pack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				pack.callstack[i] = se[i].hashCode();
				// XOR of the kept frame hashes, so the same frames in another order give the same
				// value.
				pack.callstack_hash ^= pack.callstack[i];
				DataTextAgent.STACK.add(pack.callstack[i], se[i]);
			}
			DataPackSender.send(pack, false);
		}
	}
}
