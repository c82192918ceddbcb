/*
 * Turns one module's files into a validated module. It keeps the .classdata entries and requires
 * the references file, parsing it twice: once for reference lines and once for legacy descriptor
 * rows. It then sorts each class into a weave class or a helper. Any failure yields a module
 * carrying only a refusal reason and empty contents, which the engine logs and drops.
 */
package valvadex.agent.weaving;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.asm.weaving.ClassNodeX;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.SystemUtil;

/**
 * One weaving module: its {@code *.classdata} classes, sorted into weave classes and helpers,
 * and its references file. Pure data, no instrumentation machinery.
 */
public final class WeavingModule {

	/**
	 * Required in every module; the path is relative to the module directory.
	 */
	public static final String REFERENCES = "META-INF/valvadex-weaving-references.txt";

	private static final String CLASSDATA = ".classdata";
	/**
	 * Type descriptor of the Tracing annotation, compared against method annotations to refuse
	 * such methods.
	 */
	private static final String TRACING = Type.getDescriptor(Tracing.class);

	/** Directory name inside the jar. */
	public final String id;

	/** {@code match="class"} weave classes, keyed by internal class name. */
	private final Map<String, ClassNode> weaveClasses;
	/** Helper classes without a match, keyed by internal name, defined only. */
	private final Map<String, byte[]> helpers;
	private final WeavingReferences references;
	private final WeavingDescriptor descriptor;
	/** Non-null when the module is refused entirely. */
	private final String refused;

	private WeavingModule(String id, Map<String, ClassNode> weaveClasses, Map<String, byte[]> helpers,
			WeavingReferences references, WeavingDescriptor descriptor) {
		this.id = id;
		this.weaveClasses = Collections.unmodifiableMap(weaveClasses);
		this.helpers = Collections.unmodifiableMap(helpers);
		this.references = references;
		this.descriptor = descriptor;
		this.refused = null;
	}

	private WeavingModule(String id, String refused) {
		this.id = id;
		this.weaveClasses = Collections.emptyMap();
		this.helpers = Collections.emptyMap();
		this.references = WeavingReferences.parse(""); // no lines: checks pass
		// An empty text has no rows, so the descriptor carries no legacy tokens and no malformed
		// reason.
		this.descriptor = WeavingDescriptor.parse("");
		this.refused = refused;
	}

	public static WeavingModule load(String id, Map<String, byte[]> files) {
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> entry : files.entrySet()) {
			String name = entry.getKey();
			if (name.endsWith(CLASSDATA))
				classes.put(name.substring(0, name.length() - CLASSDATA.length()), entry.getValue());
		}
		// Checks run in order: classes, references file, reference syntax, descriptor syntax, then
		// each class; the first failing check sets the refusal.
		if (classes.isEmpty())
			return new WeavingModule(id, "no " + CLASSDATA + " files");
		byte[] text = files.get(REFERENCES);
		if (text == null)
			return new WeavingModule(id, "no " + REFERENCES);
		String content = utf8(text);
		WeavingReferences references = WeavingReferences.parse(content);
		if (references.malformed() != null)
			return new WeavingModule(id, REFERENCES + ": " + references.malformed());
		WeavingDescriptor descriptor = WeavingDescriptor.parse(content);
		if (descriptor.malformed() != null)
			return new WeavingModule(id, REFERENCES + ": " + descriptor.malformed());

		// One .classdata is one class: weave class and helper are mutually exclusive.
		Map<String, ClassNode> weaveClasses = new HashMap<String, ClassNode>();
		Map<String, byte[]> helpers = new HashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
			// HashMap iteration order decides which failing class is reported when several fail.
			String reason = sort(entry.getKey(), entry.getValue(), weaveClasses, helpers);
			if (reason != null)
				return new WeavingModule(id, reason);
		}
		return new WeavingModule(id, weaveClasses, helpers, references, descriptor);
	}

	/** Non-null means refuse at setup; reason already names the class or file. */
	public String refused() {
		return this.refused;
	}

	/** Internal names of the classes this module weaves. */
	public Set<String> targetClasses() {
		return weaveClasses.keySet();
	}

	/** Null for a non-weave class. */
	public ClassNode weaveClass(String targetClass) {
		return weaveClasses.get(targetClass);
	}

	/** Helper classes to define before weaving. */
	public Map<String, byte[]> helpers() {
		return helpers;
	}

	public WeavingReferences references() {
		return references;
	}

	WeavingDescriptor descriptor() {
		return descriptor;
	}

	/** Returns a refusal reason, or null after sorting (helper if match is null). */
	private static String sort(String name, byte[] bytes, Map<String, ClassNode> weaveClasses,
			Map<String, byte[]> helpers) {
		// The version read below needs bytes 6 and 7; shorter data is refused before parsing.
		if (bytes.length < 10)
			return name + CLASSDATA + ": not a class file";
		// Bytes 6 and 7 of 0x00 and 0x34 give 52, which is refused when above the running JVM's
		// major version.
		int major = ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff); // major version follows magic and minor version
		if (major > SystemUtil.majorVersion) {
			return name + ": class version " + major + " (Java "
					+ SystemUtil.getJavaVersion(major)
					+ "), newer than this JVM (class version " + SystemUtil.majorVersion + ", Java "
					+ SystemUtil.getJavaVersion(SystemUtil.majorVersion) + ")";
		}
		ClassNodeX node = new ClassNodeX();
		Throwable failure = null;
		try {
			new ClassReader(bytes).accept(node, 0);
		} catch (Throwable t) {
			failure = t;
		}
		if (failure != null)
			return name + CLASSDATA + ": not readable: " + failure;
		// Tracing is checked on the raw read, before buildWeave, so a class with such a method is
		// refused whatever its match value.
		String tracing = tracingMethod(node);
		if (tracing != null)
			return name + ": " + tracing + ": @Tracing is not supported by this engine";

		// A failing buildWeave counts as unreadable.
		try {
			node.buildWeave();
		} catch (Throwable t) {
			failure = t;
		}
		if (failure != null)
			return name + CLASSDATA + ": not readable: " + failure;
		// For example a com/x/Foo.classdata entry holding class com/y/Foo is refused.
		if (!name.equals(node.name))
			return name + CLASSDATA + " holds class " + node.name;
		// No match value makes the class a helper: its original bytes are kept for defining, not
		// the parsed node.
		if (node.match == null) {
			helpers.put(name, bytes);
			return null;
		}
		if ("ignore".equals(node.match)) // ignored classes are dropped
			return null;
		if (!"class".equals(node.match))
			return name + ": @Weaving(match=\"" + node.match
					+ "\") is not supported by this engine, only match=\"class\"";
		// Weave classes are keyed by the real class name from buildWeave, not the classdata name,
		// so two classdata files targeting one class refuse the module.
		if (weaveClasses.containsKey(node.realClassName))
			return "two weave classes for " + node.realClassName;
		weaveClasses.put(node.realClassName, node);
		return null;
	}

	private static String tracingMethod(ClassNode node) {
		for (MethodNode method : node.methods) {
			// Returns the name plus descriptor of the first annotated method so the refusal names
			// the exact overload.
			if (WeavingMethodMerge.hasAnnotation(method.visibleAnnotations, TRACING))
				return method.name + method.desc;
		}
		return null;
	}

	private static String utf8(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			return new String(bytes);
		}
	}

}
