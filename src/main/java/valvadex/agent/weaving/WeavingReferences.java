/*
 * Parses the reference lines of a module's references text into typed rows and later verifies them
 * against one class loader by reading class files as resources, without loading the classes. parse
 * refuses the whole text at the first unknown or wrongly sized row, and check stops at the first
 * failing row. A Library built per check call caches each class it reads, including misses, and
 * walks superclasses and interfaces for field and call rows.
 */
package valvadex.agent.weaving;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * Checks a module's reference lines against the classes of a class loader. Parent classes are
 * searched for {@code field}/{@code call}. Descriptor rows are skipped.
 */
public final class WeavingReferences {

	/** One parsed reference row. */
	private static final class Line {
		/**
		 * Trimmed source row, used as the prefix of a failure reason.
		 */
		final String text;
		final Kind kind;
		final String className;
		final String name;
		final String desc;

		Line(String text, Kind kind, String[] part) {
			this.text = text;
			this.kind = kind;
			this.className = part[1];
			// Name and desc stay null for two-word kinds such as target and class.
			this.name = part.length > 2 ? part[2] : null;
			this.desc = part.length > 3 ? part[3] : null;
		}
	}

	enum Kind {
		TARGET("target <class>"),
		CLASS("class <class>"),
		HOOK("hook <class> <name> <desc>"),
		REPLACE("replace <class> <name> <desc>"),
		NEW_METHOD("newmethod <class> <name> <desc>"),
		FIELD("field <class> <name> <desc>"),
		NEW_FIELD("newfield <class> <name> <desc>"),
		CALL("call <class> <name> <desc>");

		final String word;
		final String format;
		/**
		 * Word count of the format, e.g. 4 for hook, which parse requires a row to have exactly.
		 */
		final int parts;

		Kind(String format) {
			String[] part = format.split(" ");
			this.format = format;
			this.word = part[0];
			this.parts = part.length;
		}

		static Kind of(String word) {
			for (Kind kind : values()) {
				if (kind.word.equals(word)) {
					return kind;
				}
			}
			return null;
		}
	}

	private final List<Line> lines;
	private final String malformed;

	private WeavingReferences(List<Line> lines, String malformed) {
		this.lines = lines;
		this.malformed = malformed;
	}

	public static WeavingReferences parse(String text) {
		List<Line> lines = new ArrayList<Line>();
		String[] rows = text.split("\r?\n");
		for (int i = 0; i < rows.length; i++) {
			String row = rows[i].trim();
			// Blank rows and rows starting with # are skipped.
			if (row.length() == 0 || row.startsWith("#"))
				continue;
			if (WeavingDescriptor.isDescriptor(row))
				continue;
			String[] part = row.split("\\s+");
			Kind kind = Kind.of(part[0]);
			if (kind == null)
				return refused(row + ": unknown line kind");
			// For example "hook a/B run" has three words against four expected and refuses the
			// whole text, dropping rows already parsed.
			if (part.length != kind.parts)
				return refused(row + ": expected \"" + kind.format + "\"");
			lines.add(new Line(row, kind, part));
		}
		return new WeavingReferences(lines, null);
	}

	private static WeavingReferences refused(String reason) {
		return new WeavingReferences(Collections.<Line>emptyList(), reason);
	}

	/** Non-null means refuse the module at setup. */
	public String malformed() {
		return this.malformed;
	}

	/** First failing line as {@code "<line>: <reason>"}, or null when all pass. */
	public String check(ClassLoader loader) {
		// A malformed instance reports its parse reason for every loader.
		if (malformed != null)
			return malformed;
		// A fresh Library per call means class reads are cached only within one check, not across
		// loaders or calls.
		Library library = new Library(loader);
		for (Line line : lines) {
			String reason = library.whyNot(line);
			if (reason != null)
				return line.text + ": " + reason;
		}
		return null;
	}

	/** Reads classes of the loader as members only and caches each read. close() never throws. */
	private static final class Library {
		private static final int MEMBERS_ONLY =
				ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;

		private final ClassLoader loader;
		private final Map<String, ClassNode> classesRead = new HashMap<String, ClassNode>();

		Library(ClassLoader loader) {
			this.loader = loader;
		}

		String whyNot(Line line) {
			// Each row first needs its named class readable from the loader; the kind then decides
			// what must or must not be declared.
			ClassNode named = classNode(line.className);
			if (named == null)
				return "class not found";
			switch (line.kind) {
				case TARGET:
				case CLASS:
					return null; // resolution is the whole assertion
				case HOOK:
				case REPLACE:
					return declaresMethod(named, line.name, line.desc) ? null
							: "method not declared in " + named.name;
				case NEW_METHOD:
					// newmethod and newfield assert absence, so a member already present fails the
					// check; newfield ignores the descriptor.
					return declaresMethod(named, line.name, line.desc)
							? "method already declared in " + named.name : null;
				case NEW_FIELD:
					return declaresFieldNamed(named, line.name)
							? "field already declared in " + named.name : null;
				case FIELD:
					// Field and call rows accept a member declared on any superclass or interface
					// reachable from the named class.
					for (ClassNode node : classAndParents(named)) {
						if (declaresField(node, line.name, line.desc))
							return null;
					}
					return "field not declared in " + named.name + " or its parents";
				case CALL:
					for (ClassNode node : classAndParents(named)) {
						if (declaresMethod(node, line.name, line.desc))
							return null;
					}
					return "method not declared in " + named.name + " or its parents";
				default:
					return "kind not checked: " + line.kind.word;
			}
		}

		private List<ClassNode> classAndParents(ClassNode top) {
			List<ClassNode> found = new ArrayList<ClassNode>();
			collect(top, found, new HashSet<String>());
			return found;
		}

		private void collect(ClassNode node, List<ClassNode> found, Set<String> visited) {
			// The visited set of names stops repeated interfaces and cycles; a parent that cannot
			// be read is skipped, so the search just covers fewer classes.
			if (node == null || !visited.add(node.name)) {
				return;
			}
			found.add(node);
			if (node.superName != null) {
				collect(classNode(node.superName), found, visited);
			}
			for (String parent : node.interfaces) {
				collect(classNode(parent), found, visited);
			}
		}

		private ClassNode classNode(String name) {
			// containsKey lets a cached null, a missing class, answer without another resource
			// lookup.
			if (classesRead.containsKey(name))
				return classesRead.get(name);
			ClassNode node = readMembers(name + ".class");
			classesRead.put(name, node);
			return node;
		}

		/** Null for an absent or unreadable class. */
		private ClassNode readMembers(String resource) {
			// A null loader reads through the system class loader's resources.
			InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource)
					: loader.getResourceAsStream(resource);
			if (in == null)
				return null;
			ClassNode node = new ClassNode();
			Throwable failure = null;
			try {
				new ClassReader(in).accept(node, MEMBERS_ONLY);
			} catch (Throwable t) {
				failure = t;
			}
			close(in);
			// A parse failure is treated the same as an absent class.
			return failure == null ? node : null;
		}

		private static void close(InputStream in) {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}

		/** Matches name and descriptor textually. */
		private static boolean declaresMethod(ClassNode node, String name, String desc) {
			// Inherited methods are not seen here; only call rows walk parents.
			for (MethodNode method : node.methods) {
				if (method.name.equals(name) && method.desc.equals(desc))
					return true;
			}
			return false;
		}

		/** A matching name with a different desc is not a match. */
		private static boolean declaresField(ClassNode node, String name, String desc) {
			for (FieldNode field : node.fields) {
				if (field.name.equals(name) && field.desc.equals(desc))
					return true;
			}
			return false;
		}

		/** Matches by name only. */
		private static boolean declaresFieldNamed(ClassNode node, String name) {
			for (FieldNode field : node.fields) {
				if (field.name.equals(name))
					return true;
			}
			return false;
		}
	}
}
