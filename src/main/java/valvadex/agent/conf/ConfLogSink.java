/*
 * Holds the switches for copying HTTP request bodies, response bodies and response headers, all
 * off by default, and the category name they use; apply refreshes them from each Configure
 * snapshot.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfLogSink {
	public static boolean logsink_http_request_body_enabled = false;
	public static boolean logsink_http_response_body_enabled = false;
	public static boolean logsink_http_response_header_enabled = false;
	public static String logsink_http_category = "HttpData";

	public static void apply(Configure conf) {
		logsink_http_request_body_enabled = conf.getBoolean("logsink_http_request_body_enabled", false);
		logsink_http_response_body_enabled = conf.getBoolean("logsink_http_response_body_enabled", false);
		logsink_http_response_header_enabled = conf.getBoolean("logsink_http_response_header_enabled", false);
		logsink_http_category = conf.getValue("logsink_http_category", "HttpData");
	}
}
