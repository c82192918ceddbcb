/*
 * Tests the counter tasks: ServiceActiveTransaction counts live contexts into a CounterPack1 and
 * ends timed-out ones as LOST_TRACE, ResProcGC reports GC counts as deltas, and MeterActiveX
 * buckets calls by caller and elapsed time.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.TestCollector;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.CounterPack1;

public class ServiceActiveTransactionTest {
	@BeforeClass
	public static void collector() {
		TestCollector.start();
	}

	/**
	 * Registers a live context whose start time lies age ms in the past.
	 */
	static TraceContext live(long txid, int age) {
		TraceContext ctx = new TraceContext(1);
		ctx.txid = txid;
		ctx.service_name = "/tx" + txid;
		ctx.start_time -= age;
		TraceContextManager.start(ctx);
		return ctx;
	}

	@Test
	public void liveTransactionsAreCountedAndTimedOutOnesEnded() throws Exception {
		// Ends the contexts other tests left so the counts see only the four below.
		for (Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration(); en.hasMoreElements();)
			TraceContextManager.endAsync(en.nextElement().txid);
		TraceContext next = live(6101, 0);
		live(6102, 5000).mcaller_oid = 9;
		TraceContext lost = live(6103, 70000); // past tx_active_timeout=60000
		lost.thread = new Thread(); // its own thread had run 100 s of CPU when it started
		lost.cpu_sampled = true;
		lost.start_cpu = 100000;
		live(6104, 0).closed = true;
		CounterPack1 pack = new CounterPack1();
		new ServiceActiveTransaction().process(pack);

		assertEquals(3, pack.active_tx_count);
		// One context falls in each elapsed slice (ages 0, 5 and 70 s), while active_stat puts all
		// three in its first bucket.
		assertArrayEquals(new int[] { 1, 1, 1 }, pack.active_tx_slice);
		assertArrayEquals(new int[] { 3, 0, 0, 0, 0 }, pack.active_stat);
		// 6102's caller oid 9 lands in the second slot of its MeterActiveX row.
		assertEquals(1, MeterActiveX.getInstance().statByOid.intern(9)[1]);
		assertEquals(2, TraceContextManager.size());
		String line = TestCollector.await("ProfilePack", "txid=6103");
		assertNotNull(line);
		// The lost trace goes out at level 20 as LOST_TRACE, with CPU time 0 against its 100 s
		// start CPU.
		assertTrue(line, line.contains("errorLevel=20, errorMessage=LOST_TRACE") && line.contains("cpuTime=0,"));
		// The module's own endTx on the lost context sends nothing more; the next profile is 6101's.
		TxTrace.endTx(lost, null);
		TxTrace.endTx(next, null);
		line = TestCollector.await("ProfilePack", "txid=610");
		assertTrue(line, line.contains("txid=6101"));
	}

	@Test
	public void gcCountsAreDeltasFromTheFirstRun() {
		ResProcGC gc = new ResProcGC();
		CounterPack1 first = new CounterPack1();
		gc.process(first);
		// The first run only sets the baseline and reports 0; System.gc() then adds at least one
		// old-generation collection.
		assertEquals(0, first.gc_count);
		System.gc();
		CounterPack1 second = new CounterPack1();
		gc.process(second);
		assertTrue(second.gc_count >= 1);
		assertTrue(second.gc_oldgen_count >= 1);
		assertTrue(second.gc_time_sum >= 0 && second.gc_count < 100);
	}

	@Test
	public void meterActiveXBucketsByCallerAndElapsed() {
		MeterActiveX m = MeterActiveX.getInstance();
		m.reinit();
		// Arguments read as caller, group, oid and slice: the agent's own code counts by oid only,
		// caller 777 by POID and group, and oid 0 with group 0 goes to unknown.
		m.addTx(Configure.PCODE, 1, 5, 0);
		m.addTx(777, 2, 5, 1);
		m.addTx(777, 0, 0, 2);
		// SQL slices split at 3000 ms, so 2999 falls in the first and 3000 in the second, while an
		// 8000 ms HTTP call lands in the third.
		m.addSql(11, 2999);
		m.addSql(11, 3000);
		m.addHttpc(12, 8000);
		// 40000 hits in slice 0 stop at Short.MAX_VALUE rather than wrapping negative.
		for (int i = 0; i < 40000; i++)
			m.addHttpc(13, 0);

		assertArrayEquals(new short[] { 1, 0, 0 }, m.statByOid.intern(5));
		assertArrayEquals(new short[] { 0, 1, 0 }, m.statByPoid.intern(new POID(777, 5)));
		assertArrayEquals(new short[] { 0, 1, 0 }, m.statByGroup.intern(new PKIND(777, 2)));
		assertArrayEquals(new short[] { 0, 0, 1 }, m.unknown);
		assertArrayEquals(new short[] { 1, 1, 0 }, m.act_sql_slice.intern(11));
		assertArrayEquals(new short[] { 0, 0, 1 }, m.act_httpc_slice.intern(12));
		assertEquals(Short.MAX_VALUE, m.act_httpc_slice.intern(13)[0]);
	}
}
