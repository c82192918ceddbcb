/*
 * Decides how HTTP headers appear in trace data and commits captured request bodies, response
 * bodies and response headers. Header names are checked against the ignore matcher and against a
 * cached mask/unmask decision. Masked values become [REDACTED], keeping a known auth scheme
 * prefix. The commit methods read buffers held on TraceContext and, depending on config flags,
 * emit a TxMessage step and/or a LogSinkPack, swallowing all errors; cleanup then clears the
 * buffers and the output-wrapped flag.
 */
package valvadex.agent.trace.body;

import java.util.Enumeration;
import java.util.Locale;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class TraceHttpData {

	/** 마스킹된 헤더 값 치환 토큰. */
	public static final String REDACTED = "[REDACTED]";

	/**
	 * 인증 스킴 이름.
	 * Key는 모두 소문자로 저장.
	 */
	private static final StringSet AUTH_SCHEMES = new StringSet(new String[] {
			"basic", "bearer", "concealed", "digest",
			"dpop", "gnap", "hoba", "mutual",
			"negotiate", "oauth", "privatetoken",
			"scram-sha-1", "scram-sha-256",
			"vapid", "ntlm",
			"aws4-hmac-sha256"
	});

	/** 차단(drop) 대상 헤더인지 (exact/wildcard). */
	public static boolean checkHeaderIgnore(String headerName) {
		// The name is lowercased here because HeaderKeyMatch stores its keys lowercased.
		return headerName != null
				&& ConfTrace._http_header_ignore_keys.checkName(headerName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * 헤더 값 표시용 변환.
	 *
	 * 마스킹 대상 헤더면 값을 REDACTED 로 치환하되, 알려진 인증 스킴 접두어는 남긴다.
	 * 그 외에는 1024 자로 제한한다.
	 */
	public static String headerValue(String name, String value) {
		// Null or empty values skip the mask lookup and are passed to the 1024-character limit as
		// is.
		if (value == null || value.length() == 0) {
			return StringUtil.limiting(value, 1024);
		}
		if (name == null) {
			return StringUtil.limiting(value, 1024);
		}
		if (ConfTrace._has_http_header_value_mask && checkValueMask(name)) {
			// Example: in "Bearer abc.def" the space is at index 6 and "bearer" is a known scheme,
			// so the result is "Bearer [REDACTED]". A value with no space, or with a first word
			// longer than 20 characters, becomes just [REDACTED].
			int idx = value.indexOf(' ');
			if (idx > 0 && idx <= 20 && AUTH_SCHEMES.hasKey(value.substring(0, idx).toLowerCase(Locale.ENGLISH))) {
				return value.substring(0, idx) + " " + REDACTED;
			}
			return REDACTED;
		}
		return StringUtil.limiting(value, 1024);
	}

	/**
	 * 헤더 이름별 value-mask 판정 결과를 ConfTrace._http_header_value_mask_cache 에 캐시한다.
	 * 우선순위: 유저 mask → 유저 unmask → 기본 키.
	 */
	static boolean checkValueMask(String name) {
		StringIntLinkedMap cache = ConfTrace._http_header_value_mask_cache;
		// Because the key is the raw name, "Authorization" and "authorization" get separate
		// entries, each computed once; 0 is treated as a miss, since only 1 or -1 are ever stored.
		int cached = cache.get(name); // raw 이름 key; hit 시 lowercase 불요
		if (cached != 0) {
			return cached > 0; // 1=mask, -1=unmask
		}
		String k = name.toLowerCase(Locale.ENGLISH); // miss 시에만 정규화
		boolean mask;
		// Order matters here: a name found in both the user mask and unmask lists is masked, and
		// unmask overrides only the default keys.
		if (ConfTrace.trace_http_header_value_mask_keys.checkName(k)) {
			// (1) 유저 mask
			mask = true;
		} else if (ConfTrace.trace_http_header_value_unmask_keys.checkName(k)) {
			// (2) 유저 unmask
			mask = false;
		} else {
			// (3) 기본 키
			mask = ConfTrace._http_header_value_default_keys.checkName(k);
		}
		cache.put(name, mask ? 1 : -1);
		return mask;
	}

	// Request/Response Body 스텝/로그 커밋 + cleanup.
	// 예외는 삼켜 호출 흐름을 깨지 않는다.

	/** Request body 캡처 결과를 스텝 + LogSink 로 커밋 */
	public static void commitRequestBody(TraceContext ctx) {
		try {
			if (ctx.requestBodyBuffer == null) {
				return;
			}
			BodyBuffer buf = ctx.requestBodyBuffer;
			// An unfinished buffer is marked complete before its content is read.
			if (!buf.isComplete()) {
				buf.markComplete();
			}
			String content = buf.getContent();
			if (content == null || content.length() <= 0) {
				return;
			}

			// 버퍼 한계에 도달했으면 말줄임표 부착.
			if (ConfTrace.trace_http_request_body_step_enabled) {
				String msg = content;
				if (buf.isLimitReached()) {
					msg = content + " ...(truncated)";
				}
				TxMessage.trace(ctx, "HTTP Request Body", msg);
			}

			if (ConfLogSink.logsink_http_request_body_enabled) {
				// A failure while building or sending the LogSink pack is ignored, so the debug
				// log below still runs.
				try {
					LogSinkPack p = new LogSinkPack();
					p.time = DateUtil.currentTime();
					p.category = ConfLogSink.logsink_http_category;
					p.tags.put("http_data_type", "request.body");
					p.tags.put("@txid", String.valueOf(ctx.txid));
					// The LogSink copy keeps the raw content and signals truncation through the
					// @truncated tag, rather than the suffix used for the step.
					if (buf.isLimitReached()) {
						p.tags.put("@truncated", "true");
					}
					p.content = content;
					DataPackSender.sendLogSink(p, false);
				} catch (Throwable ignore) {
				}
			}

			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", "commitRequestBody txid=" + ctx.txid + " length=" + content.length());
			}
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "commitRequestBody error " + t);
		}
	}

	/** Response body 캡처 결과를 스텝 + LogSink 로 커밋 */
	public static void commitResponseBody(TraceContext ctx) {
		try {
			if (ctx.responseBodyBuffer == null) {
				return;
			}
			// Same flow as commitRequestBody, but it reads responseBodyBuffer and uses the step
			// title "HTTP Response Body" and the tag response.body.
			BodyBuffer buf = ctx.responseBodyBuffer;
			if (!buf.isComplete()) {
				buf.markComplete();
			}
			String content = buf.getContent();
			if (content == null || content.length() <= 0) {
				return;
			}

			// 버퍼 한계에 도달했으면 말줄임표 부착.
			if (ConfTrace.trace_http_response_body_step_enabled) {
				String msg = content;
				if (buf.isLimitReached()) {
					msg = content + " ...(truncated)";
				}
				TxMessage.trace(ctx, "HTTP Response Body", msg);
			}

			if (ConfLogSink.logsink_http_response_body_enabled) {
				try {
					LogSinkPack p = new LogSinkPack();
					p.time = DateUtil.currentTime();
					p.category = ConfLogSink.logsink_http_category;
					p.tags.put("http_data_type", "response.body");
					p.tags.put("@txid", String.valueOf(ctx.txid));
					if (buf.isLimitReached()) {
						p.tags.put("@truncated", "true");
					}
					p.content = content;
					DataPackSender.sendLogSink(p, false);
				} catch (Throwable ignore) {
				}
			}

			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", "commitResponseBody txid=" + ctx.txid + " length=" + content.length());
			}
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "commitResponseBody error " + t);
		}
	}

	/** 캡처 버퍼 해제. */
	public static void cleanup(TraceContext ctx) {
		// Commit methods called after this find null buffers and return without output.
		ctx.requestBodyBuffer = null;
		ctx.responseBodyBuffer = null;
		ctx.responseOutputWrapped = false;
	}

	// Response Header 커밋.
	//
	// ctx.response 가 ResponseHeaders 를 구현할 때 header 이름 목록을 조회한다.
	//
	// 두 채널 독립 활성 (헤더 문자열 1회 생성 후 양쪽 재사용):
	//   - trace_http_response_header_step_enabled → TxMessage step ("HTTP-RESPONSE-HEADERS")
	//   - logsink_http_response_header_enabled → LogSinkPack http_data_type=response.headers
	//
	// debug_http_body_enabled 는 디버그 로그 전용.
	public static void commitResponseHeaders(TraceContext ctx) {
		try {
			// Returns early when neither output channel nor debug logging is on, which avoids the
			// header walk.
			if (!ConfTrace.trace_http_response_header_step_enabled
					&& !ConfLogSink.logsink_http_response_header_enabled
					&& !ConfTrace.debug_http_body_enabled) {
				return;
			}
			// Only responses implementing ResponseHeaders expose the enumeration of header names;
			// other responses produce nothing.
			if (!(ctx.response instanceof ResponseHeaders)) {
				return;
			}
			Enumeration<String> names = ctx.response.getResponseHeaderNames();
			if (names == null) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String value = ctx.response.getHeader(name);
				// Each header becomes one "name=value\n" line, with the value passed through
				// headerValue; for example, if masked, "Authorization: Basic xyz" becomes
				// "Authorization=Basic [REDACTED]".
				sb.append(name).append("=").append(headerValue(name, value)).append("\n");
			}
			// No headers means no output at all.
			if (sb.length() == 0) {
				return;
			}
			String headerContent = sb.toString();

			// (1) Response Header step
			if (ConfTrace.trace_http_response_header_step_enabled) {
				TxMessage.trace(ctx, "HTTP-RESPONSE-HEADERS", headerContent);
			}

			// (2) LogSink — logsink_http_response_header_enabled 가 책임
			if (ConfLogSink.logsink_http_response_header_enabled) {
				try {
					LogSinkPack p = new LogSinkPack();
					p.time = DateUtil.currentTime();
					p.category = ConfLogSink.logsink_http_category;
					p.tags.put("http_data_type", "response.headers");
					p.tags.put("@txid", String.valueOf(ctx.txid));
					p.content = headerContent;
					DataPackSender.sendLogSink(p, false);
				} catch (Throwable ignore) {
				}
			}

			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", "commitResponseHeaders txid=" + ctx.txid + " length=" + headerContent.length());
			}
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "commitResponseHeaders error " + t);
		}
	}
}
