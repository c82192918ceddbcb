/*
 * Wires the agent in at JVM start. It loads the settings first, which also starts their polling
 * thread, opens java.lang to the agent on module-aware JVMs, loads the weaving modules and
 * registers a transformer that passes each named class through WeavingEngine. It then starts a
 * daemon thread that, every counter_interval ms, fills one CounterPack1 from the counter tasks and
 * sends it.
 */
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.weaving.WeavingEngine;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/** The agent's start: -javaagent loads the configuration, the weaving modules and the counter loop. */
public class Premain {
	public static void premain(String args, Instrumentation inst) {
		final Configure conf = Configure.getInstance();
		openJavaLang(inst);
		WeavingEngine.load();
		inst.addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
					ProtectionDomain domain, byte[] bytes) {
				// Some classes arrive with no name; they are left untouched.
				if (className == null)
					return null;
				byte[] woven = WeavingEngine.weaving(loader, className, bytes, false);
				// Returning null tells the JVM the class is unchanged, so an unmodified class
				// keeps its own bytes.
				return woven == bytes ? null : woven;
			}
		});
		Thread counter = new Thread("valvadex-counter") {
			public void run() {
				ICounterTask[] tasks = { new ResProcGC(), new ServiceActiveTransaction() };
				while (true) {
					// Read on each pass, so a reloaded counter_interval takes effect from the next
					// cycle.
					ThreadUtil.sleep(conf.counter_interval);
					CounterPack1 pack = new CounterPack1();
					pack.time = DateUtil.currentTime();
					for (ICounterTask task : tasks) {
						try {
							// One task failing does not keep the others from filling the pack; all
							// failures share the Counter tag, so at most one is logged per minute.
							task.process(pack);
						} catch (Throwable t) {
							Logger.println("Counter", 60, task.getClass().getName(), t);
						}
					}
					DataPackSender.send(pack, true);
				}
			}
		};
		counter.setDaemon(true);
		counter.start();
	}

	/**
	 * On Java 9 and later, opens java.lang to the agent so that AddNewClass may define module
	 * helpers in application class loaders. Called by reflection to keep Java 8 bytecode.
	 */
	private static void openJavaLang(Instrumentation inst) {
		try {
			Class<?> module = Class.forName("java.lang.Module");
			Object base = Class.class.getMethod("getModule").invoke(Object.class);
			Object self = Class.class.getMethod("getModule").invoke(Premain.class);
			// The arguments in order are the java.base module, no extra reads, no extra exports,
			// java.lang opened to the agent's module, no extra uses and no extra provides.
			Instrumentation.class.getMethod("redefineModule", module, Set.class, Map.class,
					Map.class, Set.class, Map.class).invoke(inst, base,
					Collections.emptySet(), Collections.emptyMap(),
					Collections.singletonMap("java.lang", Collections.singleton(self)), Collections.emptySet(),
					Collections.emptyMap());
		} catch (ClassNotFoundException java8) {
		} catch (Throwable t) {
			Logger.println("Premain", t);
		}
	}
}
