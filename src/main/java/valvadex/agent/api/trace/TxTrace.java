package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.service.TxRecord;
import valvadex.util.StringUtil;

public class TxTrace {
	/** Ends a transaction that is rejected: its profile is not sent. */
	public static final Throwable REJECT = new Error("REJECT");

	/**
	 * Ends the transaction with err as its cause and sends its profile; an ended context is left alone.
	 * Ended on another thread (a lost one, by the counter), it carries no CPU or allocation: that
	 * thread's counters say nothing of its work.
	 */
	public static void endTx(TraceContext ctx, Throwable err) {
		if (ctx != null && !ctx.closed) {
			if (ctx.thread != Thread.currentThread())
				ctx.cpu_sampled = ctx.malloc_sampled = false;
			TxChild.endChild(ctx, err);
		}
	}

	/** True when the class name's String.hashCode is one of the biz_exceptions setting. */
	public static boolean isBizException(int classHash) {
		return Configure.getInstance().biz_exceptions.contains(classHash);
	}

	public static boolean isBizException(Throwable t) {
		return t != null && isBizException(t.getClass().getName().hashCode());
	}

	/** A business exception that ended with a client error status (4xx). */
	public static boolean isBizExceptionAndStaus(Throwable t, int status) {
		return status >= 400 && status < 500 && isBizException(t);
	}

	/** True when the exception class is in the ignore_exceptions setting. */
	public static boolean isIgnoreExceptionTx(Throwable t, int serviceHash, String serviceName) {
		return Configure.getInstance().ignore_exceptions.contains(t.getClass().getName().hashCode());
	}

	public static void errorMessageToTx(TxRecord tx, ErrorArg arg) {
		if (ConfTrace.txtext_error_enabled && arg != null) {
			String msg = arg.message != null ? arg.message
					: arg.exception != null ? arg.exception.getClass().getName() : null;
			tx.errorMessage = StringUtil.truncate(msg, ConfTrace.txtext_error_length);
		}
	}
}
