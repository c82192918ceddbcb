package valvadex.agent.counter.meter;

import valvadex.util.LongLinkedSet;

/** The client ids seen on active transactions. */
public class MeterUsers {
	private static final LongLinkedSet active = new LongLinkedSet().setMax(10000);

	public static void addActive(long wclientId) {
		if (wclientId != 0)
			active.put(wclientId);
	}
}
