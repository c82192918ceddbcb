package valvadex.agent.app.vertx;

/** Vert.x statistics; nothing in this agent feeds it yet, so a trigger has nothing to report. */
public class VertxStatRedisClientCollector {
	private static final VertxStatRedisClientCollector instance = new VertxStatRedisClientCollector();

	public static VertxStatRedisClientCollector getInstance() {
		return instance;
	}

	public void trigger(long time) {
	}
}
