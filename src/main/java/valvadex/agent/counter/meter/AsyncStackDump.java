/*
 * Runs as a daemon thread that regularly samples the stacks of threads whose names match
 * configured patterns, and sends them as active-stack packs with no transaction or service
 * attached. getInstance creates and starts the single instance on first use. run waits for the
 * JVM's early uptime to pass, then registers a config observer and loops: it sleeps, then calls
 * process while the feature is enabled. process sorts thread ids into two bounded caches, target
 * and not_target, so each id's name is pattern-checked once. It then sends matching busy stacks
 * one by one or in zipped batches, and publishes the counts in public fields.
 */
package valvadex.agent.counter.meter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongLinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class AsyncStackDump extends Thread {

	private static AsyncStackDump instance = null;

	/**
	 * Being synchronized lets only one caller see a null instance, so only one sampling thread is
	 * created and started.
	 */
	public final static synchronized AsyncStackDump getInstance() {
		if (instance == null) {
			instance = new AsyncStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	String match = null;

	/**
	 * Overwritten at the end of each process call: pooled counts matching threads seen, and active
	 * counts those whose stack was neither empty nor parking.
	 */
	public int pooledThreadCount;
	public int activeThreadCount;

	public void run() {
		// Polls every second until SysJMX.getUptime reports at least 5000, so sampling and
		// observer registration start only after that point.
		while (SysJMX.getUptime() < 5000) {
			ThreadUtil.sleep(1000);
		}

		this.match = ConfActiveStack.async_thread_match;
		ConfObserver.add("AsyncStackDump", new Runnable() {
			public void run() {
				try {
					// When the pattern string changes, both id caches are cleared so every thread
					// is checked again against the new patterns. An unchanged value keeps the
					// cached verdicts.
					if (CompareUtil.equals(match, ConfActiveStack.async_thread_match) == false) {
						target.clear();
						not_target.clear();
						match = ConfActiveStack.async_thread_match;
					}
				} catch (Throwable e) {
					Logger.println("AsyncStack1", e.getMessage());
				}

			}
		});
		while (true) {
			// Floor of 2 seconds: an async_stack_second of 0 or 1 still sleeps 2000 ms between
			// runs.
			int interval = Math.max(2, ConfActiveStack.async_stack_second);
			ThreadUtil.sleep(interval * 1000);

			try {
				if (ConfActiveStack.async_stack_enabled)
					process();
			} catch (Throwable t) {
				Logger.println("AsyncStack2", t.getMessage());
			}
		}
	}

	Configure conf = Configure.getInstance();

	/**
	 * Both sets are capped at 2000 ids by setMax. not_target holds ids that failed the name check
	 * or returned no ThreadInfo.
	 */
	LongLinkedSet target = new LongLinkedSet().setMax(2000);
	LongLinkedSet not_target = new LongLinkedSet().setMax(2000);

	public void process() {
		// check match conf
		StrMatch[] matchList = ConfActiveStack._async_thread_match_set;

		// With no patterns nothing is sampled, and pooledThreadCount and activeThreadCount keep
		// their previous values.
		if (matchList.length == 0)
			return;

		int pooled_count = 0;
		int active_count = 0;

		List<AbstractPack> packs = null;
		// A non-null list selects zipped batch sending, and null selects the per-pack send path
		// below.
		if (ConfActiveStack.active_stack_zip_enabled) {
			packs = new ArrayList<AbstractPack>(40);
		}
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long[] thread = tmb.getAllThreadIds();
		for (long threadId : thread) {
			ThreadInfo info;
			if (not_target.contains(threadId)) {
				continue;
			}
			info = tmb.getThreadInfo(threadId, ConfActiveStack.async_callstack_depth);
			// ThreadMXBean returns null for an id whose thread is no longer alive, so such ids are
			// cached as non-targets.
			if (info == null) {
				not_target.put(threadId);
				continue;
			}
			String currentThreadName = info.getThreadName();

			// Only the first sighting of an id runs the name check, so a later rename is not seen
			// until the observer clears the caches.
			if (target.contains(threadId) == false) {
				if (currentThreadName == null || isOk(currentThreadName, matchList) == false) {
					not_target.put(threadId);
					continue;
				} else {
					target.put(threadId);
				}
			}
			pooled_count++;

			StackTraceElement[] se = info.getStackTrace();
			// Idle stacks count toward pooled_count but produce no pack.
			if (ConfActiveStack.isEmptyOrParking(se)) {
				continue;
			}

			active_count++;
			// With async_stack_count 10, active threads 1 to 10 get packs, though active_count
			// keeps counting past that.
			if (active_count <= ConfActiveStack.async_stack_count) {
				ActiveStackPack1 actStack = new ActiveStackPack1();
				actStack.time = DateUtil.currentTime();
				actStack.activeStackId = KeyGen.next();

				actStack.txid = 0;
				actStack.service = 0;
				// Frame count is bounded by both the real stack length and the configured depth.
				int max = Math.min(se.length, ConfActiveStack.async_callstack_depth);
				if (ConfActiveStack.async_stack_thread_name_enabled == false) {
					actStack.callstack = new int[max];
					for (int i = 0; i < max; i++) {
						actStack.callstack[i] = se[i].hashCode();
						// Each frame is stored as its hash, XORed into callstack_hash, and
						// registered with its text under that hash in DataTextAgent.STACK.
						actStack.callstack_hash ^= actStack.callstack[i];
						DataTextAgent.STACK.add(actStack.callstack[i], se[i]);

					}
				} else {
					// One extra slot after the frames holds the thread name's hash.
					actStack.callstack = new int[max + 1];
					for (int i = 0; i < max; i++) {
						actStack.callstack[i] = se[i].hashCode();
						actStack.callstack_hash ^= actStack.callstack[i];
						DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
					}
					actStack.callstack[max] = currentThreadName.hashCode();
					actStack.callstack_hash ^= actStack.callstack[max];
					DataTextAgent.STACK.add(actStack.callstack[max], info.getThreadName());
				}
				if (packs != null) {
					packs.add(DataPackSender.setInfo(actStack));
					// Flushes a zipped batch every 30 packs and starts a fresh list.
					if (packs.size() >= 30) {
						DataPackSender.sendActiveStackZip(packs);
						packs = new ArrayList<AbstractPack>(40);
					}
				} else {
					// The flag is true whenever active_count is a multiple of 100.
					DataPackSender.send(actStack, (active_count % 100 == 0));
				}
			}
		}

		if (packs != null) {
			// Leftovers after the loop: a single pack is sent on its own without zipping, and two
			// or more go out as one zipped batch.
			switch (packs.size()) {
			case 0:
				break;
			case 1:
				DataPackSender.send(packs.get(0), false);
				break;
			default:
				DataPackSender.sendActiveStackZip(packs);
				break;
			}
		}
		pooledThreadCount = pooled_count;
		activeThreadCount = active_count;
	}

	/**
	 * True as soon as any pattern includes the name; an empty pattern array gives false.
	 */
	private boolean isOk(String tname, StrMatch[] patterns) {
		for (StrMatch pattern : patterns) {
			if (pattern.include(tname)) {
				return true;
			}
		}
		return false;
	}

}
