/*
 * Accumulates, for each service hash, the number of ended transactions, the sum of their elapsed
 * times and how many had a nonzero error, all under the instance lock.
 */
package valvadex.agent.counter.meter.tx;

import java.util.HashMap;
import java.util.Map;

import valvadex.lang.service.TxRecord;

/** Per-service count, elapsed sum and error count of ended transactions. */
public class MeterService {
	private static final MeterService instance = new MeterService();

	public static MeterService getInstance() {
		return instance;
	}

	private final Map<Integer, long[]> byService = new HashMap<Integer, long[]>();

	public synchronized void addVirtualTx(TxRecord tx) {
		long[] m = byService.get(tx.service);
		if (m == null)
			byService.put(tx.service, m = new long[3]);
		m[0]++;
		m[1] += tx.elapsed;
		if (tx.error != 0)
			m[2]++;
	}
}
