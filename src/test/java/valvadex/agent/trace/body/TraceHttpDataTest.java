/*
 * Tests HTTP data capture: a request body is cut to its buffer size and sent both as a LogSinkPack
 * and as a profile step, response headers go out with secret values masked, and header key sets
 * mix exact names with '*' patterns only when allowed.
 */
package valvadex.agent.trace.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.TestCollector;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStepX;

public class TraceHttpDataTest {
	@BeforeClass
	public static void collector() {
		TestCollector.start();
	}

	static TraceContext context(long txid) {
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.txid = txid;
		return ctx;
	}

	@Test
	public void requestBodyIsSentAsLogSinkAndStepThenCleanedUp() throws Exception {
		TraceContext ctx = context(4101);
		// A 10-character buffer keeps {"id":1234 of the 12-character body, so the pack is tagged
		// truncated and the step text ends with the truncation marker.
		ctx.requestBodyBuffer = new BodyBuffer(10);
		ctx.requestBodyBuffer.append("{\"id\":12345}");
		TraceHttpData.commitRequestBody(ctx);

		String line = TestCollector.await("LogSinkPack", "@txid=4101");
		assertNotNull(line);
		assertTrue(line, line.contains("tags={http_data_type=request.body, @txid=4101, @truncated=true}, content={\"id\":1234}"));
		MessageStepX step = (MessageStepX) ctx.profile.get(0);
		assertEquals("HTTP Request Body", step.title);
		assertEquals("{\"id\":1234 ...(truncated)", step.desc);

		ctx.responseBodyBuffer = new BodyBuffer(100);
		ctx.responseOutputWrapped = true;
		// cleanup must null both body buffers and clear the wrapped-output flag.
		TraceHttpData.cleanup(ctx);
		assertNull(ctx.requestBodyBuffer);
		assertNull(ctx.responseBodyBuffer);
		assertFalse(ctx.responseOutputWrapped);
	}

	@Test
	public void responseHeadersAreSentWithSecretValuesMasked() throws Exception {
		// A LinkedHashMap keeps the header order that the expected text depends on.
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Content-Type", "text/plain");
		headers.put("Authorization", "Bearer abc.def");
		headers.put("X-Api-Token", "plain secret");
		headers.put("X-Custom", "v");
		headers.put("User-Agent", "curl/8");
		TraceContext ctx = context(4102);
		ctx.response = new ResponseHeaders() {
			public Enumeration<String> getResponseHeaderNames() {
				return Collections.enumeration(headers.keySet());
			}

			public String getHeader(String name) {
				return headers.get(name);
			}
		};
		TraceHttpData.commitResponseHeaders(ctx);

		// Authorization keeps its Bearer scheme with the token masked, X-Api-Token and X-Custom
		// are masked whole, and the two ordinary headers pass unchanged.
		String expected = "Content-Type=text/plain\nAuthorization=Bearer [REDACTED]\nX-Api-Token=[REDACTED]\n"
				+ "X-Custom=[REDACTED]\nUser-Agent=curl/8\n";
		String line = TestCollector.await("LogSinkPack", "@txid=4102");
		assertNotNull(line);
		// The pack line shows the newlines escaped as \n, while the step holds real ones.
		assertTrue(line, line.contains("http_data_type=response.headers") && line.contains(expected.replace("\n", "\\n")));
		assertEquals(expected, ((MessageStepX) ctx.profile.get(0)).desc);
	}

	@Test
	public void headerKeyMatchTakesExactKeysAndWildcardsOnlyWhenAllowed() {
		// With wildcards off, "a-*" is skipped and reported, and exact keys match regardless of
		// case, so "B" accepts "b".
		HeaderKeyMatch exactOnly = new HeaderKeyMatch("a-*, B", false);
		assertTrue(exactOnly.checkName("b"));
		assertFalse(exactOnly.checkName("a-1"));
		assertEquals("exact=1 patterns=0 skipped=a-*", exactOnly.toString());
		HeaderKeyMatch patterns = new HeaderKeyMatch("a-*,*-id", true);
		assertTrue(patterns.checkName("a-1"));
		assertTrue(patterns.checkName("x-id"));
		// "xa-1" fails because "a-*" is anchored at the start of the name.
		assertFalse(patterns.checkName("xa-1"));
		assertFalse(HeaderKeyMatch.EMPTY.checkName("b"));
	}

	@Test
	public void ignoredAndMaskedHeadersFollowTheSettings() {
		assertTrue(TraceHttpData.checkHeaderIgnore("X-Internal"));
		assertFalse(TraceHttpData.checkHeaderIgnore("Content-Type"));
		// mask keys win over unmask keys, unmask keys over the default list
		assertTrue(TraceHttpData.checkValueMask("X-Custom"));
		assertFalse(TraceHttpData.checkValueMask("User-Agent"));
		assertTrue(TraceHttpData.checkValueMask("Cookie"));
		// A known scheme such as Basic keeps its word and masks the credentials; an unknown scheme
		// is masked whole, and an empty value stays empty.
		assertEquals("Basic [REDACTED]", TraceHttpData.headerValue("Authorization", "Basic dXNlcg=="));
		assertEquals("[REDACTED]", TraceHttpData.headerValue("Authorization", "Unknown dXNlcg=="));
		assertEquals("", TraceHttpData.headerValue("Cookie", ""));
		// The ignore set holds lower-case names, so checkHeaderIgnore matches "X-Internal"
		// regardless of case.
		assertTrue(ConfTrace.trace_http_header_ignore_keys.hasKey("x-internal"));
		assertTrue(ConfTrace.trace_http_header_ignore_keys.hasKey("cookie"));
		assertFalse(ConfTrace.trace_http_header_ignore_keys.hasKey("content-type"));
	}
}
