/*
 * Builds an engine from the module directories of the agent jar and uses it to rewrite class bytes
 * at load time. load reads each module's files, lets WeavingModule refuse a module and
 * WeavingSelection skip one, then indexes the accepted modules by target class. weave asks matches
 * for each candidate and merges the first match's weave class via WeavingMethodMerge. Verdicts are
 * cached per module and class loader under the engine's lock, so reference checks and helper
 * definition normally run once per loader.
 */
package valvadex.agent.weaving;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.asm.weaving.AddNewClass;
import valvadex.agent.conf.ConfWeaving;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * Applies the weaving modules of the running jar and remembers, per module and class loader,
 * whether the module matches.
 */
public final class WeavingEngine {

	/**
	 * Sink for match, skip and refusal messages; the static engine routes it to the agent logger.
	 */
	public interface Log {
		void println(String message);
	}

	/**
	 * Cached decision meaning the module matches; any other stored string is the reason it does
	 * not.
	 */
	private static final String MATCH = "";

	/**
	 * Jar path prefix; each directory directly under it is one module whose id is the directory
	 * name.
	 */
	private static final String MODULES = "instrumentation/";

	/** Shows refuse lines in red; other lines pass through. */
	private static final Log AGENT_LOG = new Log() {
		public void println(String s) {
			Logger.println("Weaving", s.startsWith("refuse ") ? AnsiPrint.red(s) : s);
		}
	};

	/** Empty engine: every entry point no-ops until {@link #load()} runs. */
	private static volatile WeavingEngine agent = new WeavingEngine(Collections.<WeavingModule> emptyList(), AGENT_LOG);

	/**
	 * Target class internal name to the modules weaving it, in the order of the list given to the
	 * constructor.
	 */
	private final Map<String, List<WeavingModule>> modulesByClass = new HashMap<String, List<WeavingModule>>();
	/**
	 * Per module, a cached verdict per class loader; weak keys let a collected loader's entries go
	 * away.
	 */
	private final Map<WeavingModule, Map<ClassLoader, String>> decisions = new HashMap<WeavingModule, Map<ClassLoader, String>>();
	private final Log log;

	public WeavingEngine(List<WeavingModule> modules, Log log) {
		this.log = log;
		for (WeavingModule module : modules) {
			decisions.put(module, new WeakHashMap<ClassLoader, String>());
			for (String targetClass : module.targetClasses()) {
				List<WeavingModule> list = modulesByClass.get(targetClass);
				if (list == null) {
					list = new ArrayList<WeavingModule>();
					modulesByClass.put(targetClass, list);
				}
				list.add(module);
			}
		}
	}

	/** Loads the modules of the agent jar when automatic weaving is enabled. */
	public static void load() {
		// When disabled the initial empty engine stays, so weaving returns bytes unchanged and
		// hasWeaving is false.
		if (!ConfWeaving.weaving_auto_enabled)
			return;
		String agentJar = JarUtil.getThisJarName(WeavingEngine.class);
		if (agentJar == null) {
			AGENT_LOG.println("refuse modules: agent jar path unknown");
			return;
		}
		agent = load(new File(agentJar), WeavingSelection.atBoot(), AGENT_LOG);
	}

	public static WeavingEngine load(File agentJar, WeavingSelection selection, Log log) {
		// Any read failure discards every module.
		Map<String, Map<String, byte[]>> filesByModule = new TreeMap<String, Map<String, byte[]>>();
		Throwable failure = null;
		try {
			readModules(agentJar, filesByModule);
		} catch (Throwable t) {
			failure = t;
		}
		if (failure != null) {
			log.println("refuse modules: cannot read " + agentJar + ": " + failure);
			filesByModule.clear();
		}

		List<WeavingModule> modules = new ArrayList<WeavingModule>();
		// The TreeMap iterates modules sorted by id, so candidate lists and the first-match rule
		// follow id order.
		for (Map.Entry<String, Map<String, byte[]>> entry : filesByModule.entrySet()) {
			WeavingModule module = WeavingModule.load(entry.getKey(), entry.getValue());
			// Selection happens only for accepted modules.
			String excluded = null;
			if (module.refused() == null)
				excluded = selection.excluded(module);
			if (module.refused() != null) {
				log.println("refuse [" + module.id + "]: " + module.refused());
			} else if (excluded != null) {
				log.println("skip [" + module.id + "]: " + excluded);
			} else {
				log.println("load [" + module.id + "]: weaves " + module.targetClasses().size() + " classes");
				modules.add(module);
			}
		}
		return new WeavingEngine(modules, log);
	}

	private static void readModules(File agentJar, Map<String, Map<String, byte[]>> filesByModule)
			throws IOException {
		JarFile jar = new JarFile(agentJar);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				// For "instrumentation/foo/META-INF/x.txt" the slash after the prefix gives id
				// "foo" and file key "META-INF/x.txt"; entries directly under the prefix have no
				// such slash and are skipped.
				int slash = name.indexOf('/', MODULES.length());
				if (entry.isDirectory() || !name.startsWith(MODULES) || slash < 0)
					continue;
				String id = name.substring(MODULES.length(), slash);
				Map<String, byte[]> files = filesByModule.get(id);
				if (files == null) {
					files = new HashMap<String, byte[]>();
					filesByModule.put(id, files);
				}
				files.put(name.substring(slash + 1), FileUtil.readAll(jar.getInputStream(entry)));
			}
		} finally {
			FileUtil.close(jar);
		}
	}

	/** Weaves a class with the loaded engine. */
	public static byte[] weaving(ClassLoader loader, String className, byte[] classBytes, boolean wovenByLegacy) {
		return agent.weave(loader, className, classBytes, wovenByLegacy);
	}

	/** True when the loaded engine targets any class. */
	public static boolean hasWeaving() {
		return agent.hasModules();
	}

	public boolean hasModules() {
		return !modulesByClass.isEmpty();
	}

	/** The first matching module weaves the class; later matching modules are skipped. */
	public byte[] weave(ClassLoader loader, String className, byte[] classBytes, boolean wovenByLegacy) {
		List<WeavingModule> candidates = modulesByClass.get(className);
		if (candidates == null)
			return classBytes;
		if (wovenByLegacy) {
			log.println("skip " + className + ": already woven by the legacy engine (weaving=...)");
			return classBytes;
		}

		WeavingModule weaver = null;
		// Every candidate is still asked, so each one's decision is cached and logged even when an
		// earlier module already wins.
		for (WeavingModule module : candidates) {
			if (!matches(module, loader))
				continue;
			if (weaver == null) {
				weaver = module;
			} else {
				log.println("skip [" + module.id + "] class " + className + " for " + name(loader)
						+ ": already woven by [" + weaver.id + "]");
			}
		}
		if (weaver == null)
			return classBytes;

		// weaveClass is non-null here because the module was indexed under this class name from
		// its own targetClasses.
		WeavingMethodMerge.Result result = WeavingMethodMerge.merge(weaver.weaveClass(className), classBytes);
		if (result.refusal != null) {
			// The reason is prefixed with the class name so the stored verdict says which class
			// the merge rejected.
			refuse(weaver, loader, className + ": " + result.refusal);
			return classBytes;
		}
		log.println("weaving class " + className + " by [" + weaver.id + "]");
		return result.bytes;
	}

	private boolean matches(WeavingModule module, ClassLoader loader) {
		// A null from decision means no verdict yet; decide runs outside the lock, so under a race
		// it may define helpers more than once.
		String known = decision(module, loader);
		if (known == null)
			known = store(module, loader, decide(module, loader));
		return MATCH.equals(known);
	}

	/** Non-match reason, or {@link #MATCH}. */
	private static String decide(WeavingModule module, ClassLoader loader) {
		if (loader == null) // helpers cannot be defined in the bootstrap loader
			return "the bootstrap class loader is not woven by modules";
		// Reference lines are checked before helpers are defined, so a loader lacking a referenced
		// class or member never receives helper classes.
		String missing = module.references().check(loader);
		if (missing != null)
			return missing;
		Throwable failure = null;
		try {
			AddNewClass.addToClassLoader(loader, module.helpers());
		} catch (Throwable t) {
			failure = t;
		}
		// A failed define is reported with its exception; otherwise each helper must still resolve
		// by name in the loader.
		return failure != null ? "helpers not defined: " + failure : helpersDefined(module, loader);
	}

	/** MATCH only if every helper class resolves in the loader. */
	private static String helpersDefined(WeavingModule module, ClassLoader loader) {
		for (String helper : module.helpers().keySet()) {
			Throwable missing = null;
			try {
				// Loads without initializing, so no helper static initializer runs during the
				// check.
				Class.forName(helper.replace('/', '.'), false, loader);
			} catch (Throwable t) {
				missing = t;
			}
			if (missing != null)
				return "helpers not defined: " + helper;
		}
		return MATCH;
	}

	// Racing callers may compute the same decision; first store wins.
	private synchronized String decision(WeavingModule module, ClassLoader loader) {
		return decisions.get(module).get(loader);
	}

	private String store(WeavingModule module, ClassLoader loader, String decision) {
		synchronized (this) {
			String stored = decisions.get(module).get(loader);
			// A verdict stored first by another thread is returned unchanged and not logged again,
			// so each module and loader pair is logged once per stored verdict.
			if (stored != null)
				return stored;
			decisions.get(module).put(loader, decision);
		}
		log.println(MATCH.equals(decision) ? "match [" + module.id + "] for " + name(loader)
				: "skip [" + module.id + "] for " + name(loader) + ": " + decision);
		return decision;
	}

	/** Refuse from the merge verdict: the decision for this loader is already a {@link #MATCH}. */
	private void refuse(WeavingModule module, ClassLoader loader, String reason) {
		synchronized (this) {
			// No first-wins check here: the reason replaces the cached match, so every later class
			// of this module in this loader is skipped.
			decisions.get(module).put(loader, reason);
		}
		log.println("refuse [" + module.id + "] for " + name(loader) + ": " + reason);
	}

	private static String name(ClassLoader loader) {
		return loader == null ? "bootstrap"
				: loader.getClass().getName() + "(" + System.identityHashCode(loader) + ")";
	}
}
