/*
 * Marks the current thread as suppressed by putting a non-null marker in a ThreadLocal; suppress
 * returns the prior value, so a paired restore, even when nested, brings back the outer state.
 */
package valvadex.agent.trace;

/**
 * TX 시작을 억제하는 ThreadLocal 가드.
 *
 * 값은 상태만 의미 있는 마커(항상 "")이며, suppress()/restore() 로
 * previous 를 저장/복원하므로 중첩 구간에서도 바깥 상태가 보존된다.
 */
public final class ExecutorTxSuppress {
	private static final ThreadLocal<Object> SUPPRESS = new ThreadLocal<Object>();

	private ExecutorTxSuppress() {
	}

	public static boolean isSuppressed() {
		return SUPPRESS.get() != null;
	}

	/** 가드를 세우고 복원용 previous 를 반환. */
	public static Object suppress() {
		Object previous = SUPPRESS.get();
		SUPPRESS.set("");
		return previous;
	}

	/** suppress() 로 얻은 previous 로 복원. */
	public static void restore(Object previous) {
		SUPPRESS.set(previous);
	}
}
