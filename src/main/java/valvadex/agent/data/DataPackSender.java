/*
 * Turns packs into text and ships them over one TCP connection. Callers on any thread stamp a pack
 * with setInfo, flatten it with text and enqueue the line; the first enqueue starts the single
 * writer thread. That thread takes lines in order, opens the socket on demand, writes each line
 * and flushes once the queue has drained. On any failure it drops the line and closes the socket,
 * so the next line reconnects.
 */
package valvadex.agent.data;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.value.Value;

/**
 * Sends packs to the collector at collector_host:collector_port, one line of plain text per
 * pack: its type and every field, e.g. CounterPack1{time=..., gc_count=2, ...}. A daemon thread
 * writes the queued lines; lines that cannot be written are dropped.
 */
public class DataPackSender extends Thread {
	/**
	 * Bounded at 10000 lines: offer on a full queue returns false and that line is lost, so
	 * callers never block.
	 */
	private static final BlockingQueue<String> queue = new LinkedBlockingQueue<String>(10000);
	private static DataPackSender sender;

	public static <T extends AbstractPack> T setInfo(T pack) {
		// Each pack sent through send carries the current pcode and this agent's OID.
		pack.pcode = Configure.PCODE;
		pack.oid = SecurityMaster.getInstance().OID;
		return pack;
	}

	public static void send(AbstractPack pack, boolean flush) {
		enqueue(text(setInfo(pack)));
	}

	public static void sendLogSink(LogSinkPack pack, boolean flush) {
		send(pack, flush);
	}

	/** The packs come stamped by setInfo, as AsyncStackDump adds them. */
	public static void sendActiveStackZip(List<AbstractPack> packs) {
		enqueue("ActiveStackZip" + text(packs));
	}

	static void sendText(String type, int hash, String text) {
		enqueue("Text{type=" + type + ", hash=" + hash + ", text=" + text + "}");
	}

	/**
	 * Synchronized, so concurrent first sends start only one writer thread.
	 */
	private static synchronized void enqueue(String line) {
		if (sender == null) {
			sender = new DataPackSender();
			sender.setName("valvadex-sender");
			sender.setDaemon(true);
			sender.start();
		}
		// Carriage returns and newlines inside the text are escaped, so the only real newline is
		// the one appended here and each pack stays on one line.
		queue.offer(line.replace("\r", "\\r").replace("\n", "\\n") + "\n");
	}

	/**
	 * Used only by the writer thread; null means the next write connects.
	 */
	private Socket socket;

	public void run() {
		while (true) {
			String line = null;
			try {
				line = queue.take();
				OutputStream out = connect();
				out.write(line.getBytes("UTF-8"));
				// Flushing only when nothing is waiting batches a burst of lines into fewer
				// writes.
				if (queue.isEmpty())
					out.flush();
			} catch (Throwable t) {
				// The line taken is lost, not requeued, and this log is throttled to once a
				// minute.
				Logger.println("DataPackSender", 60, "collector not reached, pack dropped: " + t);
				close();
			}
		}
	}

	private OutputStream connect() throws Exception {
		if (socket == null) {
			Configure conf = Configure.getInstance();
			Socket s = new Socket();
			// Host and port are read at each connect, so a reloaded collector address is used once
			// a failure has closed the old socket; a connect waits at most 3 seconds.
			s.connect(new InetSocketAddress(conf.collector_host, conf.collector_port), 3000);
			socket = s;
		}
		return socket.getOutputStream();
	}

	private void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Throwable ignore) {
		}
		socket = null;
	}

	/** The plain form of a value: scalars as text, arrays, lists and maps by element, objects by field. */
	static String text(Object o) {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
				|| o instanceof Value)
			return String.valueOf(o);
		if (o instanceof int[])
			return Arrays.toString((int[]) o);
		// Object arrays go through the Collection branch. Among primitive arrays only int[] has
		// its own case, so new int[]{1, 2} gives [1, 2].
		if (o instanceof Object[])
			return text(Arrays.asList((Object[]) o));
		if (o instanceof Collection) {
			List<String> items = new ArrayList<String>();
			for (Object item : (Collection<?>) o)
				items.add(text(item));
			return items.toString();
		}
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(text(e.getValue()));
			return sb.append('}').toString();
		}
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
		boolean first = true;
		for (Field f : fields) {
			// Only public instance fields appear.
			if (Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers()))
				continue;
			try {
				sb.append(first ? "" : ", ").append(f.getName()).append('=').append(text(f.get(o)));
				first = false;
			} catch (IllegalAccessException ignore) {
			}
		}
		return sb.append('}').toString();
	}
}
