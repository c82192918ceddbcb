package valvadex.agent.asm.weaving;

import java.util.List;

import valvadex.agent.api.weaving.Weaving;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;

/** A class read from a module; buildWeave reads its Weaving annotation. */
public class ClassNodeX extends ClassNode {
	private static final String WEAVING = Type.getDescriptor(Weaving.class);

	/** null for a helper class, else the annotation's match ("class" when not given). */
	public String match;
	/** Internal name of the class this one weaves. */
	public String realClassName;

	public ClassNodeX() {
		super(Opcodes.ASM9);
	}

	public void buildWeave() {
		match = null;
		realClassName = name;
		AnnotationNode weaving = find(visibleAnnotations, WEAVING);
		if (weaving == null)
			weaving = find(invisibleAnnotations, WEAVING);
		if (weaving == null)
			return;
		match = "class";
		List<Object> values = weaving.values;
		for (int i = 0; values != null && i + 1 < values.size(); i += 2) {
			Object value = values.get(i + 1);
			if ("match".equals(values.get(i)))
				match = (String) value;
			else if ("className".equals(values.get(i)) && ((String) value).length() > 0)
				realClassName = ((String) value).replace('.', '/');
		}
	}

	/** The first annotation in list with the type descriptor desc, or null. */
	public static AnnotationNode find(List<AnnotationNode> list, String desc) {
		if (list != null) {
			for (AnnotationNode a : list) {
				if (desc.equals(a.desc))
					return a;
			}
		}
		return null;
	}
}
