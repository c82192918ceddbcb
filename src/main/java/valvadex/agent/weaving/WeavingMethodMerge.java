package valvadex.agent.weaving;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.weaving.ClassNodeX;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldInsnNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.FrameNode;
import valvadex.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import valvadex.org.objectweb.asm.tree.LdcInsnNode;
import valvadex.org.objectweb.asm.tree.LocalVariableNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import valvadex.org.objectweb.asm.tree.TryCatchBlockNode;
import valvadex.org.objectweb.asm.tree.TypeInsnNode;

/**
 * Merges a weave class into its target class. A weave method with the name and descriptor of a
 * target method replaces it (hook/replace); when the weave method calls itself, that call runs the
 * original body, kept under a private name. Methods and fields the target lacks are added
 * (newmethod/newfield), fields it has are used as they are (field), and every reference to the
 * weave class points at the target. The weave class's constructors are not merged; what cannot
 * be merged refuses the whole class.
 */
public final class WeavingMethodMerge {

	public static final class Result {
		public final byte[] bytes;
		public final String refusal;

		Result(byte[] bytes, String refusal) {
			this.bytes = bytes;
			this.refusal = refusal;
		}
	}

	static final String ORIGINAL = "$valvadex$original";

	public static boolean hasAnnotation(List<AnnotationNode> annotations, String desc) {
		return ClassNodeX.find(annotations, desc) != null;
	}

	public static Result merge(ClassNode weave, byte[] target) {
		if (weave == null)
			return refused("no weave class");
		ClassNode node = new ClassNode();
		try {
			new ClassReader(target).accept(node, 0);
		} catch (Throwable t) {
			return refused("target not readable: " + t);
		}
		if ((node.access & Opcodes.ACC_INTERFACE) != 0)
			return refused("an interface cannot be merged");
		Remap remap = new Remap(weave.name, node.name);
		for (FieldNode f : weave.fields) {
			String desc = remap.desc(f.desc);
			FieldNode have = field(node, f.name);
			if (have == null)
				node.fields.add(new FieldNode(f.access, f.name, desc, f.signature, f.value));
			else if (!have.desc.equals(desc))
				return refused("field " + f.name + " is " + have.desc + " in the target, not " + desc);
		}
		List<MethodNode> merged = new ArrayList<MethodNode>();
		for (MethodNode m : weave.methods) {
			if ("<init>".equals(m.name))
				continue;
			if ("<clinit>".equals(m.name))
				return refused("a static initializer cannot be merged");
			String desc = remap.desc(m.desc);
			MethodNode copy = new MethodNode(Opcodes.ASM9, m.access, m.name, desc, m.signature,
					m.exceptions.toArray(new String[0]));
			m.accept(copy);
			String reason = remap.method(copy);
			if (reason != null)
				return refused(m.name + m.desc + ": " + reason);
			MethodNode original = method(node, m.name, desc);
			if (original != null) {
				reason = replace(node, original, copy);
				if (reason != null)
					return refused(m.name + m.desc + ": " + reason);
			}
			merged.add(copy);
		}
		node.methods.addAll(merged);
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		try {
			node.accept(writer);
		} catch (Throwable t) {
			return refused("cannot be written: " + t);
		}
		return new Result(writer.toByteArray(), null);
	}

	/** Puts hook in place of original; self-calls of hook go to the original body, renamed. */
	private static String replace(ClassNode node, MethodNode original, MethodNode hook) {
		if ((original.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
			return "the target method has no body";
		boolean isStatic = (original.access & Opcodes.ACC_STATIC) != 0;
		if (isStatic != ((hook.access & Opcodes.ACC_STATIC) != 0))
			return "static in one class and not in the other";
		hook.access = original.access;
		boolean callsOriginal = false;
		for (AbstractInsnNode insn = hook.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn instanceof MethodInsnNode) {
				MethodInsnNode call = (MethodInsnNode) insn;
				if (call.owner.equals(node.name) && call.name.equals(original.name) && call.desc.equals(original.desc)) {
					call.name = original.name + ORIGINAL;
					call.setOpcode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL);
					call.itf = false;
					callsOriginal = true;
				}
			}
		}
		if (callsOriginal) {
			original.name = original.name + ORIGINAL;
			original.access = (original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
					| Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
		} else {
			node.methods.remove(original);
		}
		return null;
	}

	private static FieldNode field(ClassNode node, String name) {
		for (FieldNode f : node.fields) {
			if (f.name.equals(name))
				return f;
		}
		return null;
	}

	private static MethodNode method(ClassNode node, String name, String desc) {
		for (MethodNode m : node.methods) {
			if (m.name.equals(name) && m.desc.equals(desc))
				return m;
		}
		return null;
	}

	private static Result refused(String reason) {
		return new Result(null, reason);
	}

	/** Rewrites references to the weave class into references to the target class. */
	private static final class Remap {
		private final String from;
		private final String to;

		Remap(String from, String to) {
			this.from = from;
			this.to = to;
		}

		String desc(String desc) {
			return desc == null ? null : desc.replace("L" + from + ";", "L" + to + ";");
		}

		String name(String name) {
			return from.equals(name) ? to : name.startsWith("[") ? desc(name) : name;
		}

		Object frameItem(Object item) {
			return item instanceof String ? name((String) item) : item;
		}

		String method(MethodNode m) {
			for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
				if (insn instanceof InvokeDynamicInsnNode)
					return "invokedynamic cannot be merged";
				if (insn instanceof MethodInsnNode) {
					MethodInsnNode call = (MethodInsnNode) insn;
					call.owner = name(call.owner);
					call.desc = desc(call.desc);
				} else if (insn instanceof FieldInsnNode) {
					FieldInsnNode f = (FieldInsnNode) insn;
					f.owner = name(f.owner);
					f.desc = desc(f.desc);
				} else if (insn instanceof TypeInsnNode) {
					TypeInsnNode t = (TypeInsnNode) insn;
					t.desc = name(t.desc);
				} else if (insn instanceof MultiANewArrayInsnNode) {
					MultiANewArrayInsnNode a = (MultiANewArrayInsnNode) insn;
					a.desc = desc(a.desc);
				} else if (insn instanceof LdcInsnNode && ((LdcInsnNode) insn).cst instanceof Type) {
					LdcInsnNode ldc = (LdcInsnNode) insn;
					ldc.cst = Type.getType(desc(((Type) ldc.cst).getDescriptor()));
				} else if (insn instanceof FrameNode) {
					FrameNode frame = (FrameNode) insn;
					for (int i = 0; frame.local != null && i < frame.local.size(); i++)
						frame.local.set(i, frameItem(frame.local.get(i)));
					for (int i = 0; frame.stack != null && i < frame.stack.size(); i++)
						frame.stack.set(i, frameItem(frame.stack.get(i)));
				}
			}
			if (m.localVariables != null) {
				for (LocalVariableNode v : m.localVariables)
					v.desc = desc(v.desc);
			}
			for (TryCatchBlockNode block : m.tryCatchBlocks) {
				if (block.type != null)
					block.type = name(block.type);
			}
			return null;
		}
	}
}
