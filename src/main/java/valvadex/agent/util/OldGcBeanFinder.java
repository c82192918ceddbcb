/*
 * Supplies a count of old-generation (full) GCs from the JVM's GarbageCollectorMXBeans.
 * getCollectionCount first checks, once, for a collector whose name starts with ZGC or Shenandoah,
 * and returns 0 if one exists. Otherwise it asks getMXBean, which picks a bean by a known name or
 * else the bean with the strictly fewest collections, and caches the pick only when it is certain.
 * All lazy decisions run under one shared lock with double-checked reads.
 */
package valvadex.agent.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;

public class OldGcBeanFinder {
	private static final String TAG = "OldGcBeanFinder";

	// Full GC(Old Gen) 카운트를 제공하는 GC Bean 이름 목록
	private static final String[] FULL_GC_BEAN_NAMES = {
			"PS MarkSweep",
			"MarkSweepCompact",
			"G1 Old Generation",
			"ConcurrentMarkSweep"
	};

	// old-gen GC 구분이 없는 collector 의 bean 이름 접두사.
	// 매칭되는 collector 가 있으면 gc_oldgen_count 를 0 으로 고정한다.
	private static final String[] NO_FULL_GC_BEAN_PREFIXES = {
			"ZGC",
			"Shenandoah"
	};

	/**
	 * Set only once a bean is confirmed; it stays null while undecided, so later calls retry.
	 */
	private static GarbageCollectorMXBean oldGenGcBean = null;

	// NO_FULL_GC_BEAN_PREFIXES 매칭 결과 1회 캐시.
	// volatile: double-checked locking 안전 공개.
	private static volatile boolean collectorChecked = false;
	private static volatile boolean noFullGcCollector = false;

	// fallback 안내 로그를 1회만 출력하기 위한 플래그.
	private static boolean fallbackLogged = false;
	// Undecided 로그를 상태가 바뀔 때만 표시하기 위한 직전 상태.
	private static String lastUndecided = null;
	private static int undecidedTicks = 0;
	
	/**
	 * Total of all defined collection counts, used as a before/after snapshot to detect a GC
	 * during the fewest-count scan.
	 */
	private static long getGCCount() {
		long tot = 0;
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long count = gcBean.getCollectionCount();
			if (count != -1L) { // -1: 이 collector 의 count 가 정의되지 않음
				tot += count;
			}
		}
		return tot;
	}

	private static final Object lock = new Object();

	public static long getCollectionCount() {
		// old-gen GC 구분이 없는 collector 는 0 고정. getMXBean() 도 호출하지 않음.
		if (checkNoFullGcCollector()) {
			return 0L;
		}

		// The bean returned may be an unconfirmed candidate, so the count can come from a
		// different bean on a later call.
		return getMXBean().getCollectionCount();
	}

	/// NO_FULL_GC_BEAN_PREFIXES 매칭 결과. 첫 호출 시 1회 스캔, 결과 캐시.
	/// double-checked locking + volatile 로 안전 공개.
	private static boolean checkNoFullGcCollector() {
		if (collectorChecked) {
			return noFullGcCollector;
		}
		synchronized (lock) {
			if (!collectorChecked) {
				GarbageCollectorMXBean bean = findByPrefix();
				// noFullGcCollector is written before collectorChecked, so a thread that sees the
				// volatile flag as true also sees the result.
				noFullGcCollector = (null != bean);
				collectorChecked = true;

				// 최초 1회만 로그
				if (noFullGcCollector) {
					Logger.println(TAG, "Chosen: bean=none by=no_full_gc_collector"
							+ "(" + bean.getName() + ") "
							+ "gc_oldgen_count=0 beans=" + beanCounts());
				}
			}
			return noFullGcCollector;
		}
	}

	public static GarbageCollectorMXBean getMXBean() {
		if (null != oldGenGcBean) {
			return oldGenGcBean;
		}
		synchronized (lock) {
			if (null != oldGenGcBean) {
				return oldGenGcBean;
			}
			// 1. 알고 있는 GC 이름으로 우선 탐색
			final GarbageCollectorMXBean namedGcBean = findByName();
			// A bean with a known name is taken as definitive and cached without any stability
			// check.
			if (null != namedGcBean) {
				oldGenGcBean = namedGcBean;
				Logger.println(TAG, "Chosen: bean=" + namedGcBean.getName() + " by=name beans=" + beanCounts());
				return oldGenGcBean;
			}
			// 2. 모르는 GC — count 가 가장 적은 bean 을 old-gen 으로 추정
			if (ConfDebug.debug_gc_oldgen_enabled && !fallbackLogged) {
				fallbackLogged = true;
				Logger.println(TAG, "Fallback: no known full GC bean name, choosing by fewest count beans=" + beanCounts());
			}
			GarbageCollectorMXBean candidateGcBean = null;
			long candidateGcCount = 0;
			boolean found = false;

			long totGcCount = getGCCount();
			for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
				long curGcCount = curGcBean.getCollectionCount();
				// Example with counts young=40 and old=3: young becomes the candidate, then old
				// replaces it because 40 > 3, and found stays true. With 5 and 5, the second bean
				// sees an equal count, so found becomes false. A later bean with a lower count
				// resets found to true.
				if (null != candidateGcBean && candidateGcCount <= curGcCount) {
					if (candidateGcCount == curGcCount) {
						// 최소 count 가 동점이면 결정하지 않음
						found = false;
					}
					continue;
				}
				candidateGcBean = curGcBean;
				candidateGcCount = curGcCount;
				found = true;
			}
			// 스캔 도중 GC 가 없었고 유일한 최소 후보가 있을 때만 확정
			if ( getGCCount() == totGcCount && found) {
				oldGenGcBean = candidateGcBean;

				Logger.println(TAG, "Chosen: bean=" + candidateGcBean.getName() + " by=fewest_count"
						+ " undecided_ticks=" + undecidedTicks + " beans=" + beanCounts());
				return oldGenGcBean;
			} else {
				// Undecided: 이번 호출은 후보만 반환하고 다음 호출에서 다시 판정.
				undecidedTicks++;
				// The candidate is null only when the bean list is empty.
				if(null == candidateGcBean) {
					Logger.println(TAG + "-NoBeans", 3600, // 1시간 간격 로그
							"NoBeans: no GarbageCollectorMXBean, gc_oldgen_count is not collected");
				} else if(ConfDebug.debug_gc_oldgen_enabled) {
					// found is true here only when no tie blocked the pick but the totals
					// differed, hence the reason gc_during_check.
					logUndecided(found ? "gc_during_check" : "tie", candidateGcBean, candidateGcCount);
				}
			}

			// An undecided call still returns the current candidate, possibly null, without
			// caching it.
			return candidateGcBean;
		}
	}

	private static GarbageCollectorMXBean findByName() {
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			final String name = gcBean.getName();
			for (int i = 0; i < FULL_GC_BEAN_NAMES.length; i++) {
				if (FULL_GC_BEAN_NAMES[i].equals(name)) {
					return gcBean;
				}
			}
		}
		return null;
	}

	/// NO_FULL_GC_BEAN_PREFIXES 중 하나로 시작하는 collector bean 을 반환. 미매칭 시 null.
	private static GarbageCollectorMXBean findByPrefix() {
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			final String name = gcBean.getName();
			if (null == name) continue;
			for (int i = 0; i < NO_FULL_GC_BEAN_PREFIXES.length; i++) {
				if (name.startsWith(NO_FULL_GC_BEAN_PREFIXES[i])) {
					return gcBean;
				}
			}
		}
		return null;
	}

	/// Undecided 상태 transition 시점의 1회 표시용. 직전과 동일하면 noop.
	/// state 키 = "{reason}|{candidate_name}" — 둘 중 하나라도 바뀌면 재 표시.
	private static void logUndecided(final String reason, final GarbageCollectorMXBean candidate, final long count) {
		final String state = reason + "|" + candidate.getName();
		if (state.equals(lastUndecided)) return;
		lastUndecided = state;
		Logger.println(TAG, "Undecided: reason=" + reason
				+ " candidate=" + candidate.getName()
				+ " count=" + count
				+ " undecided_ticks=" + undecidedTicks
				+ " beans=" + beanCounts());
	}

	/// 진단용: GarbageCollectorMXBean 들의 "name1=cnt1,name2=cnt2" 나열.
	private static String beanCounts() {
		String bean_list = "unavailable";
		// Any failure while listing the beans leaves the result as "unavailable" and is logged
		// with an interval of 60.
		try {
			final StringBuffer sb = new StringBuffer();
			for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
				if (sb.length() > 0) sb.append(',');
				sb.append(gcBean.getName()).append('=').append(gcBean.getCollectionCount());
			}
			bean_list = sb.toString();
		} catch (Throwable t) {
			Logger.println(TAG + "-BeanCounts", 60, "BeanCountsFail: " + t);
		}
		return bean_list;
	}
}
