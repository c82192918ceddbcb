package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class SysJMX {
	public static long getUptime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	/** CPU time of the current thread in milliseconds, or 0 when not supported. */
	public static long getCurrentThreadCPU() {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		return tmb.isCurrentThreadCpuTimeSupported() ? tmb.getCurrentThreadCpuTime() / 1000000L : 0;
	}

	/** Bytes allocated by the current thread, or 0 when the JVM does not tell. */
	public static long getCurrentThreadAllocBytes() {
		try {
			Object tmb = ManagementFactory.getThreadMXBean();
			Class<?> c = Class.forName("com.sun.management.ThreadMXBean");
			return (Long) c.getMethod("getThreadAllocatedBytes", long.class).invoke(tmb,
					Thread.currentThread().getId());
		} catch (Throwable t) {
			return 0;
		}
	}
}
