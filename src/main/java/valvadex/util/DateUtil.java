package valvadex.util;

public class DateUtil {
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** A monotonic millisecond clock for elapsed times. */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
