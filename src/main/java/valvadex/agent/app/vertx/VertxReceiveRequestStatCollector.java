package valvadex.agent.app.vertx;

/** Vert.x statistics; nothing in this agent feeds it yet, so a trigger has nothing to report. */
public class VertxReceiveRequestStatCollector {
	private static final VertxReceiveRequestStatCollector instance = new VertxReceiveRequestStatCollector();

	public static VertxReceiveRequestStatCollector getInstance() {
		return instance;
	}

	public void trigger(long time) {
	}
}
