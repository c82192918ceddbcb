package valvadex.agent.trace.exception;

import valvadex.agent.Logger;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;

public class ExceptionAlert {
	private static final ExceptionAlert instance = new ExceptionAlert();

	public static ExceptionAlert getInstance() {
		return instance;
	}

	/** Reports a transaction that ended with an error, at most once every 10 seconds. */
	public void service(TraceContext ctx, ErrorArg arg) {
		Logger.println("ExceptionAlert", 10, ctx.service_name + " txid=" + ctx.txid + " "
				+ (arg.exception == null ? "" : arg.exception.getClass().getName()) + ": " + arg.message);
	}
}
