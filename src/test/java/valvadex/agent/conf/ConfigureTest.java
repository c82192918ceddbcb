/*
 * Checks Configure against the test config: an appended line must be reloaded while running, flip
 * the static setting and fire the registered observer exactly once, and the loaded values must
 * show trace keys overriding profile keys and step counts clamped to 500.
 */
package valvadex.agent.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

public class ConfigureTest {
	@Test
	public void changedFileIsAppliedWithoutRestart() throws Exception {
		Configure.getInstance();
		assertTrue(ConfActiveStack.async_stack_enabled);
		final AtomicInteger observed = new AtomicInteger();
		ConfObserver.add("test", new Runnable() {
			public void run() {
				observed.incrementAndGet();
			}
		});
		// The path comes from the system property Configure reads, so the edit reaches the file it
		// loaded.
		File file = new File(System.getProperty(Configure.CONFIG_PROPERTY));
		long modified = file.lastModified();
		byte[] original = FileUtil.readAll(new FileInputStream(file));
		FileWriter w = new FileWriter(file, true);
		w.write("\nasync_stack_enabled=false\n");
		w.close();
		// Moves the timestamp 10 s ahead, then polls up to 80 times every 100 ms, about 8 s, for
		// the observer to fire.
		file.setLastModified(modified + 10000);
		for (int i = 0; i < 80 && observed.get() == 0; i++)
			ThreadUtil.sleep(100);
		// The original bytes and timestamp go back before the assertions, so a failing assertion
		// still leaves the file as it was.
		FileOutputStream restore = new FileOutputStream(file);
		restore.write(original);
		restore.close();
		file.setLastModified(modified);
		assertFalse(ConfActiveStack.async_stack_enabled);
		assertEquals(1, observed.get());
	}

	@Test
	public void traceKeysWinOverProfileKeysAndStepCountsAreClamped() {
		Configure.getInstance();
		assertEquals(500, ConfTrace.trace_step_max_count);
		assertEquals(500, ConfTrace.trace_step_heavy_count);
		assertEquals(500, ConfTrace.trace_step_normal_count);
		assertEquals(1, ConfTrace._trace_collecting_mode);
		assertTrue(ConfTrace.debug_sql_nested);
	}
}
