package valvadex.util;

import java.io.File;
import java.net.URL;

public class JarUtil {
	/** Path of the jar the class was loaded from, or null when it came from no jar. */
	public static String getThisJarName(Class<?> c) {
		try {
			URL url = c.getProtectionDomain().getCodeSource().getLocation();
			File f = new File(url.toURI());
			return f.isFile() ? f.getAbsolutePath() : null;
		} catch (Throwable t) {
			return null;
		}
	}
}
