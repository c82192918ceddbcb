package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;

public class SysJMX {
	public static long getUptime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	/** CPU time of the current thread in milliseconds, or 0 when not supported. */
	public static long getCurrentThreadCPU() {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		return tmb.isCurrentThreadCpuTimeSupported() ? tmb.getCurrentThreadCpuTime() / 1000000L : 0;
	}

	private static final Method allocatedBytes = allocatedBytesMethod();

	private static Method allocatedBytesMethod() {
		try {
			return Class.forName("com.sun.management.ThreadMXBean").getMethod("getThreadAllocatedBytes", long.class);
		} catch (Throwable t) {
			return null;
		}
	}

	/** Bytes allocated by the current thread, or 0 when the JVM does not tell. */
	public static long getCurrentThreadAllocBytes() {
		try {
			return (Long) allocatedBytes.invoke(ManagementFactory.getThreadMXBean(), Thread.currentThread().getId());
		} catch (Throwable t) {
			return 0;
		}
	}
}
