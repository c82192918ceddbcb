package valvadex.agent.util;

public class ThreadNameUtil {
	/** Names an agent thread so that it is told apart from the application's. */
	public static void valvadex(Thread t) {
		t.setName("valvadex-" + t.getClass().getSimpleName());
	}
}
