package valvadex.agent.trace.body;

/** Collects an HTTP body up to a limit; content past the limit is dropped and marked. */
public class BodyBuffer {
	private final StringBuilder content = new StringBuilder();
	private final int limit;
	private boolean limitReached;
	private boolean complete;

	public BodyBuffer(int limit) {
		this.limit = limit;
	}

	public synchronized void append(String text) {
		if (complete || text == null)
			return;
		int room = limit - content.length();
		if (text.length() > room) {
			content.append(text, 0, Math.max(0, room));
			limitReached = true;
		} else {
			content.append(text);
		}
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	public synchronized void markComplete() {
		complete = true;
	}

	public synchronized String getContent() {
		return content.toString();
	}

	public synchronized boolean isLimitReached() {
		return limitReached;
	}
}
