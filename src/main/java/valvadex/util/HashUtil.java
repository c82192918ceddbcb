package valvadex.util;

import java.nio.charset.Charset;

public class HashUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 32-bit FNV-1a over the UTF-8 bytes; 0 for null. */
	public static int hash(String s) {
		if (s == null)
			return 0;
		int h = 0x811c9dc5;
		for (byte b : s.getBytes(UTF8)) {
			h ^= (b & 0xff);
			h *= 0x01000193;
		}
		return h;
	}
}
