package valvadex.agent.api.trace;

import java.util.Enumeration;

/** An HTTP response whose header names and values the agent can read. */
public interface ResponseHeaders {
	Enumeration<String> getResponseHeaderNames();

	String getHeader(String name);
}
