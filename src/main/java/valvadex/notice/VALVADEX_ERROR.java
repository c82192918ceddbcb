package valvadex.notice;

/** The agent's own error causes, recorded on transactions it ends or flags. */
public class VALVADEX_ERROR {
	public static final Throwable lost_trace = new Error("LOST_TRACE: active past tx_active_timeout");
	public static final Throwable connection_not_close = new Error("CONNECTION_NOT_CLOSE");
	public static final Throwable stmt_not_close = new Error("STATEMENT_NOT_CLOSE");
	public static final Throwable custom_leak = new Error("CUSTOM_LEAK");
}
