/*
 * Matches lowercase header names against a comma-separated list. Tokens without '*' go into an
 * exact set, and tokens with '*' become StrMatch patterns when patterns are allowed; otherwise
 * they are only recorded for toString. checkName tests the exact set first, then each pattern in
 * order.
 */
package valvadex.agent.trace.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import valvadex.util.StrMatch;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class HeaderKeyMatch {
	/** exact 키와 패턴이 모두 없는 빈 매처 */
	public static final HeaderKeyMatch EMPTY = new HeaderKeyMatch(null, false);

	private final StringSet exact ;
	private final StrMatch[] patterns ;
	/** 패턴이 허용되지 않아 건너뛴 wildcard 원문 토큰 목록 — toString 표시용 */
	private final String skipped ;

	public HeaderKeyMatch(String list, boolean allowPatterns) {
		exact = new StringSet() ;
		List<StrMatch> patternList = new ArrayList<StrMatch>() ;
		StringBuilder skip = new StringBuilder() ;
		String[] items = StringUtil.tokenizer(list, ",") ;
		// When the tokenizer returns null, the matcher ends up with no exact keys and no patterns.
		if (items != null) {
			for (int i = 0 ; i < items.length ; i++) {
				// Tokens are lowercased with Locale.ENGLISH, so callers must pass lowercase names
				// to checkName; for example "X-Token*" becomes the pattern "x-token*".
				String k = items[i].toLowerCase(Locale.ENGLISH) ;
				if (k.indexOf('*') < 0) {
					exact.put(k);
				} else if (allowPatterns) {
					patternList.add(new StrMatch(k));
				} else {
					if (skip.length() > 0) skip.append(',') ;
					skip.append(items[i]);	// 원문 토큰 집계
				}
			}
		}
		this.patterns = patternList.toArray(new StrMatch[patternList.size()]) ;
		this.skipped = skip.toString() ;
	}

	/** exact 키 추가 (lowercase 로 저장). */
	public void addExact(String name) {
		if (name != null && name.length() > 0) {
			exact.put(name.toLowerCase(Locale.ENGLISH));
		}
	}

	/**
	 * lower = 이미 lowercase 된 헤더 이름. exact 우선 → wildcard 폴백.
	 * 첫 매치에서 단락.
	 */
	public boolean checkName(String lower) {
		if (exact.size() > 0 && exact.hasKey(lower)) return true ;
		for (int i = 0 ; i < patterns.length ; i++) {
			if (patterns[i].include(lower)) return true ;
		}
		return false ;
	}

	@Override
	public String toString() {
		String s = "exact=" + exact.size() + " patterns=" + patterns.length ;
		return skipped.length() == 0 ? s : s + " skipped=" + skipped ;
	}
}
