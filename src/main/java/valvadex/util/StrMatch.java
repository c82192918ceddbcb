/*
 * Splits the pattern once into its non-empty literal pieces, then walks them left to right over
 * the text: an anchored first piece must prefix it, an anchored last piece must end it, and each
 * other piece is taken at its earliest position after the previous one.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.List;

/** Matches text against a pattern where '*' stands for any run of characters. */
public class StrMatch {
	private final String[] parts;
	private final boolean anyStart;
	private final boolean anyEnd;

	public StrMatch(String pattern) {
		anyStart = pattern.startsWith("*");
		anyEnd = pattern.endsWith("*");
		List<String> list = new ArrayList<String>();
		for (String p : pattern.split("\\*")) {
			if (p.length() > 0)
				list.add(p);
		}
		parts = list.toArray(new String[list.size()]);
	}

	public boolean include(String text) {
		if (text == null)
			return false;
		if (parts.length == 0)
			return anyStart || text.length() == 0;
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (i == 0 && !anyStart) {
				if (!text.startsWith(p))
					return false;
				pos = p.length();
			} else if (i == parts.length - 1 && !anyEnd) {
				// The length check keeps the suffix from overlapping the prefix already matched,
				// so "ab*ba" rejects "aba".
				return text.length() - p.length() >= pos && text.endsWith(p);
			} else {
				int at = text.indexOf(p, pos);
				if (at < 0)
					return false;
				pos = at + p.length();
			}
		}
		return anyEnd || pos == text.length();
	}
}
