package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/** An error of a transaction; txErrorCode, level and className describe one already recorded. */
public class ErrorArg {
	public Throwable exception;
	public String message;
	public int status;
	public int txErrorCode;
	public int level;
	public String className;
	public long txid;
	public int service;

	public void setTraceCtx(TraceContext ctx) {
		txid = ctx.txid;
		service = ctx.service_hash;
	}
}
