package valvadex.agent.app.vertx;

/** Vert.x statistics; nothing in this agent feeds it yet, so a trigger has nothing to report. */
public class VertxSendRequestStatCollector {
	private static final VertxSendRequestStatCollector instance = new VertxSendRequestStatCollector();

	public static VertxSendRequestStatCollector getInstance() {
		return instance;
	}

	public void trigger(long time) {
	}
}
