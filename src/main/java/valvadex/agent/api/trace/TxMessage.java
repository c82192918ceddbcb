package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStepX;

public class TxMessage {
	/** Adds a message step with the title and text to the context's profile. */
	public static void trace(TraceContext ctx, String title, String message) {
		if (ctx == null)
			return;
		MessageStepX step = new MessageStepX();
		step.start_time = ctx.getElapsedTime();
		step.title = title;
		step.desc = message;
		ctx.profile.add(step);
	}
}
