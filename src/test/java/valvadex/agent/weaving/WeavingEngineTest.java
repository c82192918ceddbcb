/*
 * Tests the weaving engine with fixture classes: modules come from an agent jar or from in-memory
 * file maps, each needs a references text whose rows are checked against the target's loader
 * before weaving, and any failure leaves the class bytes untouched. AppLoader defines the target
 * from given bytes and refuses to find the helper class, so a passing woven call shows the weaver
 * defined the helper itself.
 */
package valvadex.agent.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.InsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;

public class WeavingEngineTest {
	static final String TARGET = "valvadex/agent/weaving/fixture/Greeter";
	static final String WEAVE = "valvadex/agent/weaving/fixture/WeaveGreeter";
	static final String HELPER = "valvadex/agent/weaving/fixture/GreetHelper";
	/**
	 * A reference row asking that Greeter declare greet(String) returning String; tests edit it to
	 * make rows fail.
	 */
	static final String HOOK = "hook " + TARGET + " greet (Ljava/lang/String;)Ljava/lang/String;\n";

	final List<String> log = new ArrayList<String>();
	/**
	 * Collects engine log lines so tests can assert on the load, refuse, skip and weave messages.
	 */
	final WeavingEngine.Log recorder = new WeavingEngine.Log() {
		public void println(String message) {
			log.add(message);
		}
	};

	static byte[] bytes(String internalName) throws Exception {
		// Reads a compiled fixture class from the test classpath by its internal name.
		return FileUtil.readAll(WeavingEngineTest.class.getResourceAsStream("/" + internalName + ".class"));
	}

	/** A module's files: the weave class, the helper and, when refs is not null, the references text. */
	static Map<String, byte[]> module(String refs) throws Exception {
		// A TreeMap keeps the file names sorted, so jar entries are written in a fixed order.
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		files.put(WEAVE + ".classdata", bytes(WEAVE));
		files.put(HELPER + ".classdata", bytes(HELPER));
		if (refs != null)
			files.put(WeavingModule.REFERENCES, refs.getBytes("UTF-8"));
		return files;
	}

	/** Loads the target class from the given bytes; every other class comes from the parent. */
	static class AppLoader extends ClassLoader {
		/**
		 * Mutable so a test can weave with no bytes first and then load the woven class through
		 * the same loader.
		 */
		byte[] target;

		AppLoader(byte[] target) {
			super(WeavingEngineTest.class.getClassLoader());
			this.target = target;
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.equals(TARGET.replace('/', '.'))) {
				// Locking and checking findLoadedClass first makes a repeat request return the
				// class already defined, since defining the same name twice in one loader fails.
				synchronized (this) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : defineClass(name, target, 0, target.length);
				}
			}
			if (name.equals(HELPER.replace('/', '.')))
				throw new ClassNotFoundException(name); // only AddNewClass may define it here
			return super.loadClass(name, resolve);
		}
	}

	static Object greet(ClassLoader loader, String name) throws Exception {
		// Initializes the class through the given loader, then calls greet on a new instance
		// reflectively.
		Class<?> c = Class.forName(TARGET.replace('/', '.'), true, loader);
		return c.getMethod("greet", String.class).invoke(c.newInstance(), name);
	}

	@Test
	public void moduleInTheAgentJarWeavesTheClassAndRunsTheOriginalBody() throws Exception {
		File jar = File.createTempFile("agent", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (Map.Entry<String, byte[]> e : module(HOOK).entrySet()) {
			// Entries sit under instrumentation/<module>/, and that folder name is the module name
			// in the log.
			out.putNextEntry(new JarEntry("instrumentation/greet/" + e.getKey()));
			out.write(e.getValue());
		}
		// A second module with a weave class but no references, which the engine must refuse.
		out.putNextEntry(new JarEntry("instrumentation/norefs/" + WEAVE + ".classdata"));
		out.write(bytes(WEAVE));
		out.close();

		WeavingEngine engine = WeavingEngine.load(jar, new WeavingSelection(new StringLinkedSet()), recorder);
		// The probe has no target bytes yet; weave only receives it as the class's loader.
		AppLoader probe = new AppLoader(null);
		byte[] woven = engine.weave(probe, TARGET, bytes(TARGET), false);

		assertTrue(log.toString(), log.contains("load [greet]: weaves 1 classes"));
		assertTrue(log.toString(), log.contains("refuse [norefs]: no " + WeavingModule.REFERENCES));
		assertTrue(log.toString(), log.contains("weaving class " + TARGET + " by [greet]"));
		probe.target = woven; // the helper was defined in this loader by AddNewClass
		// The woven greet prefixes "[woven]" and appends a count to the original "hello ann".
		assertEquals("[woven] hello ann #1", greet(probe, "ann"));
	}

	@Test
	public void failingReferencesLeaveTheClassUnchanged() throws Exception {
		// The hook row expects greet(I)V, which Greeter does not declare, so the references check
		// fails.
		WeavingModule module = WeavingModule.load("bad", module("hook " + TARGET + " greet (I)V\n"));
		List<WeavingModule> modules = new ArrayList<WeavingModule>();
		modules.add(module);
		WeavingEngine engine = new WeavingEngine(modules, recorder);
		byte[] original = bytes(TARGET);

		// A refused weave returns the very same array, so no change can be told by identity.
		assertSame(original, engine.weave(new AppLoader(null), TARGET, original, false));
		assertTrue(log.toString(), log.get(0).startsWith("skip [bad] for ")
				&& log.get(0).endsWith(": " + HOOK.trim().replace("(Ljava/lang/String;)Ljava/lang/String;", "(I)V")
						+ ": method not declared in " + TARGET));
		assertEquals("hello bob", greet(new AppLoader(original), "bob"));
		assertSame(original, engine.weave(new AppLoader(null), TARGET, original, true)); // legacy engine wove it
	}

	@Test
	public void moduleFilesAreRefusedWhenUnusable() throws Exception {
		// Each unusable module gives its own refusal: no references, an unknown row kind, a class
		// stored under another class's file name, or bytes that are not a class file; a sound
		// module gives null.
		assertEquals("no " + WeavingModule.REFERENCES, WeavingModule.load("m", module(null)).refused());
		assertEquals(WeavingModule.REFERENCES + ": x: unknown line kind", WeavingModule.load("m", module("x")).refused());
		Map<String, byte[]> files = module(HOOK);
		files.put("other/Name.classdata", bytes(WEAVE));
		assertEquals("other/Name.classdata holds class " + WEAVE, WeavingModule.load("m", files).refused());
		files = module(HOOK);
		files.put(WEAVE + ".classdata", new byte[] { 1, 2 });
		assertEquals(WEAVE + ".classdata: not a class file", WeavingModule.load("m", files).refused());
		assertNull(WeavingModule.load("m", module(HOOK)).refused());
	}

	@Test
	public void descriptorLegacyRowsSkipModulesTheLegacyEngineLoaded() throws Exception {
		// A legacy row takes exactly one token, and only the exact word "legacy" starts such a
		// row.
		assertEquals("legacy a b: expected \"legacy <token>\"", WeavingDescriptor.parse("legacy a b").malformed());
		assertEquals(0, WeavingDescriptor.parse("legacyfoo x").legacy().size());
		WeavingModule module = WeavingModule.load("m", module(HOOK + "legacy a\nlegacy b\n"));
		StringLinkedSet loaded = new StringLinkedSet();
		assertNull(new WeavingSelection(loaded).excluded(module));
		loaded.put("b");
		// Once the legacy engine has loaded b, the module listing b is excluded from weaving.
		assertEquals("weaving=b weaves the same library", new WeavingSelection(loaded).excluded(module));
	}

	@Test
	public void referenceRowsAreCheckedByKind() {
		ClassLoader loader = getClass().getClassLoader();
		// Comment and blank lines are skipped; a hook row needs class, name and descriptor.
		assertEquals("hook a/B run: expected \"hook <class> <name> <desc>\"",
				WeavingReferences.parse("# comment\n\nhook a/B run").malformed());
		assertNull(WeavingReferences.parse(HOOK + "target " + TARGET + "\n").check(loader));
		assertEquals("class no/Such: class not found", WeavingReferences.parse("class no/Such").check(loader));
		// newmethod requires the method to be absent, so the existing greet fails, while newfield
		// for a new calls field passes.
		assertEquals("newmethod " + TARGET + " greet (Ljava/lang/String;)Ljava/lang/String;: method already declared in "
				+ TARGET, WeavingReferences.parse(HOOK.replace("hook", "newmethod")).check(loader));
		assertNull(WeavingReferences.parse("newfield " + TARGET + " calls I").check(loader));
		// call rows walk the parents; hook rows do not
		assertNull(WeavingReferences.parse("call " + TARGET + " hashCode ()I").check(loader));
		assertNotNull(WeavingReferences.parse("hook " + TARGET + " hashCode ()I").check(loader));
		// Integer's value field is an int, so asking for a long finds nothing.
		assertEquals("field java/lang/Integer value J: field not declared in java/lang/Integer or its parents",
				WeavingReferences.parse("field java/lang/Integer value J").check(loader));
		assertNull(WeavingReferences.parse("field java/lang/Integer value I").check(loader));
	}

	@Test
	public void mergeRefusesWhatCannotBeMerged() throws Exception {
		ClassNode weave = new ClassNode();
		weave.name = WEAVE;
		MethodNode greet = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "greet",
				"(Ljava/lang/String;)Ljava/lang/String;", null, null);
		greet.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
		greet.instructions.add(new InsnNode(Opcodes.ARETURN));
		weave.methods.add(greet);
		// A static greet cannot merge with Greeter's instance greet of the same signature.
		assertEquals("greet(Ljava/lang/String;)Ljava/lang/String;: static in one class and not in the other",
				WeavingMethodMerge.merge(weave, bytes(TARGET)).refusal);
		assertEquals("an interface cannot be merged", WeavingMethodMerge.merge(weave, bytes("java/lang/Runnable")).refusal);
		// A weave holding only a field named greet merges, since field and method names do not
		// clash.
		weave.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, "greet", "I", null, null));
		weave.methods.clear();
		assertNull(WeavingMethodMerge.merge(weave, bytes(TARGET)).refusal);
		weave.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, "calls", "J", null, null));
		assertNull(WeavingMethodMerge.merge(weave, bytes(WEAVE)).bytes);
	}
}
