package valvadex.agent.data;

import valvadex.util.LongLinkedSet;

/** Sends the text behind a hash (a stack frame, a service name) once, so packs may carry the hash. */
public class DataTextAgent {
	public static final DataTextAgent STACK = new DataTextAgent("STACK");
	public static final DataTextAgent SERVICE = new DataTextAgent("SERVICE");

	private final String type;
	private final LongLinkedSet sent = new LongLinkedSet().setMax(10000);

	private DataTextAgent(String type) {
		this.type = type;
	}

	public void add(int hash, Object text) {
		if (text == null || sent.contains(hash))
			return;
		sent.put(hash);
		DataPackSender.sendText(type, hash, text.toString());
	}
}
