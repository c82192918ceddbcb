package valvadex.util;

import java.security.SecureRandom;

public class KeyGen {
	private static final SecureRandom random = new SecureRandom();

	/** A random non-zero key. */
	public static long next() {
		long k;
		do {
			k = random.nextLong();
		} while (k == 0);
		return k;
	}
}
