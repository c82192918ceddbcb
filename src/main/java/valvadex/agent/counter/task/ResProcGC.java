/*
 * Fills a counter pack with how many collections, how much collection time and how many
 * old-generation collections happened since the previous call. It does this by summing all
 * GarbageCollectorMXBeans and subtracting stored totals. Nothing runs on IBM JVMs or Windows, and
 * the first failure stops all later runs through the err flag.
 */
package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.util.OldGcBeanFinder;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class ResProcGC implements ICounterTask {
	/**
	 * -1 means no baseline has been taken yet.
	 */
	long lastTime = -1;

	long lastCount = -1;

	long lastOldGcCount = -1;

	boolean err = false;

	public void process(CounterPack1 pack) {
		if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS) {
			return;
		}
		try {
			if (!err)
				realprocess(pack);

		} catch (Throwable t) {
			err = true;
			Logger.println(getClass().getName(), t);
		}
	}

	protected void realprocess(CounterPack1 pack) {
		if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS) {
			return;
		}
		long gcTime = 0;
		long gcCount = 0;

		for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long curCount = curGcBean.getCollectionCount();
			long curTime = curGcBean.getCollectionTime();

			// getCollectionCount returns -1 when a bean does not define it, so that bean's count
			// and time are both left out of the sums.
			if (curCount < 0) {
				continue;
			}

			gcTime += curTime;
			gcCount += curCount;
		}

		long oldGcCount = OldGcBeanFinder.getCollectionCount();

		// The first call only stores baselines and leaves the pack fields alone. With totals of 10
		// then 14 collections, the next pack gets gc_count 4.
		if (lastCount >= 0) {
			pack.gc_count = (int) (gcCount - lastCount);
			pack.gc_time_sum = gcTime - lastTime;
			pack.gc_oldgen_count = (int) (oldGcCount - lastOldGcCount);
		}
		lastCount = gcCount;
		lastTime = gcTime;
		lastOldGcCount = oldGcCount;
	}

}
