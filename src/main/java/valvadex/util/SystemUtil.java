package valvadex.util;

public class SystemUtil {
	public static final boolean IS_JAVA_IBM = String.valueOf(System.getProperty("java.vendor")).contains("IBM");
	public static final boolean IS_WINDOWS = String.valueOf(System.getProperty("os.name")).startsWith("Windows");
	/** Class file major version this JVM runs, e.g. 52 for Java 8. */
	public static final int majorVersion = (int) Double.parseDouble(System.getProperty("java.class.version", "52.0"));

	/** Java release of a class file major version: 52 gives "8", 49 gives "1.5". */
	public static String getJavaVersion(int major) {
		return major >= 52 ? String.valueOf(major - 44) : "1." + (major - 44);
	}
}
