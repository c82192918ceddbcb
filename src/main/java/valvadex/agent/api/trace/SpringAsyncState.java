/*
 * Holds a copy of a parent trace context's ids, depth, start time and background flag.
 * TxChild.startSpringAsync(SpringAsyncState) builds a child context from these values alone.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public final class SpringAsyncState {

	public final long parentTxid;
	public final long parentMtid;
	public final int parentMdepth;
	public final long parentStartTime;
	public final boolean parentBackground;
	public final String serviceName;
	public final long childTxid;
	public final long callerStepId;

	/**
	 * Values are read from the parent once, here, and later changes to the parent are not seen.
	 */
	public SpringAsyncState(TraceContext parent, String serviceName, long childTxid, long callerStepId) {
		this.parentTxid = parent.txid;
		this.parentMtid = parent.mtid;
		this.parentMdepth = parent.mdepth;
		this.parentStartTime = parent.start_time;
		this.parentBackground = parent.isBackground;
		this.serviceName = serviceName;
		this.childTxid = childTxid;
		this.callerStepId = callerStepId;
	}
}
