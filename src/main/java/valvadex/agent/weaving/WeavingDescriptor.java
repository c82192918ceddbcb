/*
 * Parses the rows of a references text whose first word is legacy into a list of tokens. The whole
 * text is reported as malformed when any such row lacks exactly one token, and the reference
 * parser uses isDescriptor to skip these same rows.
 */
package valvadex.agent.weaving;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rows starting with {@code legacy} are descriptor rows; other rows are ignored. */
public final class WeavingDescriptor {

	private static final String LEGACY = "legacy";
	private static final String[] WORDS = { LEGACY };

	private final List<String> legacy;
	private final String malformed;

	private WeavingDescriptor(List<String> legacy, String malformed) {
		this.legacy = legacy;
		this.malformed = malformed;
	}

	public static boolean isDescriptor(String row) {
		// Only the first whitespace-separated word counts, so "legacy foo" matches but "legacyfoo"
		// does not.
		String word = row.trim().split("\\s+")[0];
		for (int i = 0; i < WORDS.length; i++) {
			if (WORDS[i].equals(word))
				return true;
		}
		return false;
	}

	/** Collects descriptor rows; malformed covers the whole descriptor, not a row. */
	static WeavingDescriptor parse(String text) {
		List<String> legacy = new ArrayList<String>();
		String[] rows = text.split("\r?\n");
		for (int i = 0; i < rows.length; i++) {
			String row = rows[i].trim();
			if (!isDescriptor(row))
				continue;
			String[] part = row.split("\\s+");
			// For example "legacy a b" splits into three parts and refuses the descriptor,
			// discarding tokens already collected.
			if (part.length != 2) {
				return new WeavingDescriptor(Collections.<String> emptyList(),
						row + ": expected \"" + LEGACY + " <token>\"");
			}
			legacy.add(part[1]);
		}
		return new WeavingDescriptor(Collections.unmodifiableList(legacy), null);
	}

	List<String> legacy() {
		return legacy;
	}

	String malformed() {
		return malformed;
	}

}
