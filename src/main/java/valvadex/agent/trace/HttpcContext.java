/*
 * Plain holder that groups a TraceContext, a Step, HookArgs and an HttpcTraceHelper.IHelper so
 * they travel together.
 */
package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.Step;

public class HttpcContext {
	public static final String DRIVER_KEY = "WTP-HTTPC-DRIVER" ;

	public TraceContext context ;
	public Step step ;
	public HookArgs hookArgs ;
	public HttpcTraceHelper.IHelper helper ;
	public HttpcContext(TraceContext context, Step step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		this.context = context ;
		this.step = step ;
		this.hookArgs = hookArgs ;
		this.helper = helper ;
	}
	
	
}
