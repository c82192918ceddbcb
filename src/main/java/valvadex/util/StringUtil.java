package valvadex.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtil {
	/** Trimmed non-empty tokens split by any of the delimiter characters; null for null text. */
	public static String[] tokenizer(String text, String delim) {
		if (text == null)
			return null;
		ArrayList<String> list = new ArrayList<String>();
		StringTokenizer nizer = new StringTokenizer(text, delim);
		while (nizer.hasMoreTokens()) {
			String s = nizer.nextToken().trim();
			if (s.length() > 0)
				list.add(s);
		}
		return list.toArray(new String[list.size()]);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String truncate(String s, int len) {
		return s == null || s.length() <= len ? s : s.substring(0, len);
	}

	/** Trimmed text, or "" for null. */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/** Text cut to len characters with "..." marking the cut. */
	public static String limiting(String s, int len) {
		return s == null || s.length() <= len ? s : s.substring(0, len) + "...";
	}
}
