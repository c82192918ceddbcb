/*
 * Keeps a thread named worker-test-1 busy, runs one AsyncStackDump pass and expects exactly one
 * matching active thread, a STACK text pack and an ActiveStackPack1 with no transaction (txid 0,
 * service 0).
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import valvadex.agent.TestCollector;

public class AsyncStackDumpTest {
	@Test
	public void threadsMatchingAsyncThreadMatchAreSampled() throws Exception {
		TestCollector.start();
		Thread worker = new Thread("worker-test-1") {
			public void run() {
				while (!isInterrupted())
					Thread.yield();
			}
		};
		worker.start();
		AsyncStackDump dump = new AsyncStackDump();
		dump.process();
		worker.interrupt();

		assertEquals(1, dump.activeThreadCount);
		assertNotNull(TestCollector.await("Text", "type=STACK"));
		assertNotNull(TestCollector.await("ActiveStackPack1", "txid=0, service=0, callstack=["));
	}
}
