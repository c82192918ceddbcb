/*
 * A StringSet whose hasKey ignores its own stored keys and instead asks TraceHttpData whether a
 * header is dropped or, when value masking is on, masked.
 */
package valvadex.agent.trace.body;

import valvadex.agent.conf.ConfTrace;
import valvadex.util.StringSet;

/**
 * 메시지 헤더 차단 keyset.
 * 기본 차단 헤더(ConfTrace._http_header_ignore_keys)에 더해,
 * 값 마스킹 대상 헤더(ConfTrace._has_http_header_value_mask == true 일 때)도
 * hasKey에서 true를 반환한다.
 */
public class MessageHeaderKeySet extends StringSet {

	public MessageHeaderKeySet(String[] keys) {
		super(keys);
	}

	@Override
	public boolean hasKey(String key) {
		if (key == null) {
			return false;
		}
		return TraceHttpData.checkHeaderIgnore(key)
				|| (ConfTrace._has_http_header_value_mask && TraceHttpData.checkValueMask(key));
	}
}
