package valvadex.agent.asm.weaving;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Defines a module's helper classes in a class loader. */
public class AddNewClass {
	/**
	 * Defines each class (internal name to bytes) that the loader does not already hold. A class
	 * whose superclass or interface is another helper is defined after it.
	 */
	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> classes) throws Exception {
		Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
				int.class);
		define.setAccessible(true);
		Map<String, byte[]> left = new HashMap<String, byte[]>(classes);
		Throwable last = null;
		while (!left.isEmpty()) {
			boolean progress = false;
			for (String name : left.keySet().toArray(new String[0])) {
				String dotted = name.replace('/', '.');
				byte[] bytes = left.get(name);
				try {
					if (!loaded(loader, dotted))
						define.invoke(loader, dotted, bytes, 0, bytes.length);
					left.remove(name);
					progress = true;
				} catch (Throwable t) {
					last = t;
				}
			}
			if (!progress)
				throw new IllegalStateException("cannot define " + left.keySet() + ": " + last, last);
		}
	}

	private static boolean loaded(ClassLoader loader, String name) {
		try {
			Class.forName(name, false, loader);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
