/*
 * Tests child transactions by ending each child and waiting on TestCollector for its ProfilePack,
 * checking the link to the parent (mcaller, mcallerStepId, ParentTx) and the error fields; the
 * collector must listen before any child ends, so the class setup starts it.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.TestCollector;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;

public class TxChildTest {
	@BeforeClass
	public static void collector() {
		TestCollector.start();
	}

	static TraceContext parent(long txid) {
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.txid = txid;
		ctx.service_name = "/order";
		return ctx;
	}

	@Test
	public void childTransactionIsSentWithItsParent() throws Exception {
		TraceContext parent = parent(5101);
		TraceContext child = TxChild.startChild(parent, "task");
		TxChild.endChild(child, null);

		// Starting the child added this step to the parent's profile, titled "(SubTx)" plus the
		// parent's service name.
		MessageStepX step = (MessageStepX) parent.profile.get(0);
		assertEquals("(SubTx)/order", step.title);
		// The child's pack names parent 5101 as mcaller, which picks it out of the line queue
		// shared by all tests.
		String line = TestCollector.await("ProfilePack", "mcaller=5101");
		assertNotNull(line);
		assertTrue(line, line.contains("txName=(SubTx)/order") && line.contains("ParentTx=5101")
				&& line.contains("OffsetTime=") && line.contains("error=0"));
		assertTrue(step.desc.startsWith("task#"));
	}

	@Test
	public void springAsyncChildIsLiveUntilEndedAndRecordsItsError() throws Exception {
		// As the assertions below show: parent 5102, a name, the child's own txid 5103 and caller
		// step id 7.
		SpringAsyncState state = new SpringAsyncState(parent(5102), "Async@run", 5103, 7);
		TraceContext ctx = TxChild.startSpringAsync(state);
		// The async child stays registered as live until endChild removes it.
		assertTrue(Collections.list(TraceContextManager.getContextEnumeration()).contains(ctx));
		TxChild.endChild(ctx, new RuntimeException("boom"));

		assertFalse(Collections.list(TraceContextManager.getContextEnumeration()).contains(ctx));
		String line = TestCollector.await("ProfilePack", "txid=5103");
		assertNotNull(line);
		assertTrue(line, line.contains("mcaller=5102, mcallerStepId=7") && line.contains("errorLevel=20, errorMessage=boom"));
	}

	@Test
	public void ignoredExceptionsAndRejectedTransactionsAreNotReported() throws Exception {
		// REJECT sends nothing for 5105, so the first pack whose mcaller starts with 510 must be
		// 5107's, where the IllegalStateException left error and level at 0.
		TxChild.endChild(TxChild.startSpringAsync(new SpringAsyncState(parent(5104), "a", 5105, 1)),
				TxTrace.REJECT);
		TxChild.endChild(TxChild.startSpringAsync(new SpringAsyncState(parent(5106), "b", 5107, 1)),
				new IllegalStateException("ignored"));
		String line = TestCollector.await("ProfilePack", "mcaller=510");
		assertTrue(line, line.contains("txid=5107") && line.contains("error=0, errorLevel=0"));
	}

	@Test
	public void businessExceptionsAreReportedAtTheLowerLevel() throws Exception {
		TraceContext ctx = TxChild.startSpringAsync(new SpringAsyncState(parent(5108), "c", 5109, 1));
		// A recorded business-exception error of level 20 goes out at level 10 with its code 3
		// kept, and a thrown exception of that class is lowered the same way.
		ctx.error = new ErrorArg();
		ctx.error.className = UnsupportedOperationException.class.getName();
		ctx.error.txErrorCode = 3;
		ctx.error.level = 20;
		TxChild.endChild(ctx, null);
		TxChild.endChild(TxChild.startSpringAsync(new SpringAsyncState(parent(5110), "d", 5111, 1)),
				new UnsupportedOperationException("biz"));
		String recorded = TestCollector.await("ProfilePack", "txid=5109");
		assertTrue(recorded, recorded.contains("error=3, errorLevel=10"));
		String thrown = TestCollector.await("ProfilePack", "txid=5111");
		assertTrue(thrown, thrown.contains("errorLevel=10, errorMessage=biz"));
	}
}
