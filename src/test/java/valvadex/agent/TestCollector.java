package valvadex.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Listens on the collector_port of valvadex-test.conf and hands the pack lines to tests. */
public class TestCollector {
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	static {
		try {
			final ServerSocket server = new ServerSocket(Configure.getInstance().collector_port);
			Thread t = new Thread() {
				public void run() {
					while (true) {
						try {
							Socket s = server.accept();
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
							for (String line; (line = in.readLine()) != null;)
								lines.add(line);
						} catch (Exception ignore) {
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Listens from now on; call before the code under test sends. */
	public static void start() {
	}

	/** The first line received within 5 seconds that starts with type and holds text, or null. */
	public static String await(String type, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (line.startsWith(type) && line.contains(text))
				return line;
		}
		return null;
	}
}
