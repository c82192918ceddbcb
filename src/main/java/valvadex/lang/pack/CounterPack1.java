package valvadex.lang.pack;

public class CounterPack1 extends AbstractPack {
	/** Names of the active_stat slots, in the order ServiceActiveTransaction counts them. */
	public static final String[] active_stat_keys = { "method", "sql", "httpc", "dbc", "socket" };

	public long time;
	public int gc_count;
	public long gc_time_sum;
	public int gc_oldgen_count;
	public int active_tx_count;
	public int[] active_tx_slice;
	public int[] active_stat;

	public void setActiveTxSlice(int[] slice) {
		this.active_tx_slice = slice;
	}

	public void setActiveStat(int[] stat) {
		this.active_stat = stat;
	}
}
