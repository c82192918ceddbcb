package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;

/** Counts errors by their code, the hash of the exception class and message. */
public class StatError {
	private static final StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	private final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

	public int addError(ErrorArg arg) {
		String cls = arg.exception == null ? "" : arg.exception.getClass().getName();
		return count(HashUtil.hash(cls + ":" + arg.message));
	}

	/** A leak error: the code also covers where the leaked resource was opened. */
	public int addJdbcLeak(ErrorArg arg, StackTraceElement[] opened) {
		String where = opened != null && opened.length > 0 ? opened[0].toString() : "";
		return count(HashUtil.hash(arg.message + ":" + where));
	}

	private synchronized int count(int code) {
		Integer n = counts.get(code);
		counts.put(code, n == null ? 1 : n + 1);
		return code;
	}
}
