/*
 * Writes timestamped, tagged lines to one shared PrintStream. That stream is standard output until
 * open switches it to an appending UTF-8 file. The writers and open all lock on the class, so a
 * switch never splits a line, and due keeps each tag's last output time to throttle the interval
 * overloads.
 */
package valvadex.agent;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Plain log lines on standard output, or appended to the file the log_file setting names. */
public class Logger {
	/**
	 * Swapped only by open; println writes to whichever stream is current.
	 */
	private static PrintStream out = System.out;
	private static String fileName;
	private static final Map<String, Long> lastByTag = new HashMap<String, Long>();

	static synchronized void open(String name) {
		// The same name as last time, including null twice, changes nothing, so a reload does not
		// reopen the file.
		if (name == null ? fileName == null : name.equals(fileName))
			return;
		PrintStream next = System.out;
		try {
			// An empty or null name, or a file that cannot be opened, leaves next at standard
			// output.
			if (name != null && name.length() > 0)
				next = new PrintStream(new FileOutputStream(name, true), true, "UTF-8");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The old file is closed only after the new stream is ready; System.out is never closed.
		if (out != System.out)
			out.close();
		out = next;
		fileName = name;
	}

	public static synchronized void println(String tag, String message) {
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + tag + "] " + message);
	}

	/** Logs at most once per interval seconds for the tag. */
	public static void println(String tag, int interval, String message) {
		if (due(tag, interval))
			println(tag, message);
	}

	public static void println(String tag, int interval, String message, Throwable t) {
		if (due(tag, interval))
			println(tag, message + " " + stack(t));
	}

	public static void println(String tag, Throwable t) {
		println(tag, stack(t));
	}

	public static void info(String tag, String message) {
		println(tag, message);
	}

	private static synchronized boolean due(String tag, int interval) {
		long now = System.currentTimeMillis();
		Long last = lastByTag.get(tag);
		// interval * 1000L is long arithmetic, so a large interval cannot overflow. Example: with
		// interval 60 and the last line at 10:00:00, a call at 10:00:30 is dropped, and one at
		// 10:01:00 is logged and becomes the new last.
		if (last != null && now - last < interval * 1000L)
			return false;
		lastByTag.put(tag, now);
		return true;
	}

	private static String stack(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString().trim();
	}
}
