package valvadex.agent.trace.httpc;

public class HttpcTraceHelper {
	/** Reads one HTTP client library's requests for the httpc tracer. */
	public interface IHelper {
	}
}
