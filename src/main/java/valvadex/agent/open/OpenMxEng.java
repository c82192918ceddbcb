package valvadex.agent.open;

/** Values the agent shows to outside readers; the active transaction count of the last interval. */
public class OpenMxEng {
	public static volatile int app_tx_active_count;
}
