/*
 * Creates child trace contexts linked to a parent transaction, and finishes them. startChild adds
 * a "(SubTx)" message step to the parent's profile and returns the child without calling
 * TraceContextManager.start. Both startSpringAsync variants copy the parent's mtid and mdepth,
 * register the child with TraceContextManager and apply the Spring async configuration flags.
 * endChild closes the context, picks one error source and builds a TxRecord. It then sends that
 * record as a child profile and resets the context. Every child carries ParentTx and OffsetTime
 * extra fields.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TxChild {

	/**
	 * Returns null for a null parent. The child's txid from KeyGen goes into the step's desc and
	 * ctxid attribute, and the stepId becomes the child's mcaller_stepId, so the parent's step and
	 * the child's record share both keys.
	 */
	public static TraceContext startChild(TraceContext pctx, String name) {

		if (pctx == null) {
			return null;
		}

		final long ctxid = KeyGen.next();
		// The parent's elapsed time at this moment is passed to resetStartTime and stored as
		// OffsetTime.
		final int parentOffsetTime = pctx.getElapsedTime();

		// The child is named after the parent's service, so a parent named /order gives a child
		// named (SubTx)/order. The name argument appears only in the step's desc.
		String title = "(SubTx)" + pctx.service_name;

		MessageStepX step = new MessageStepX();
		step.start_time = pctx.getElapsedTime();
		step.title = title;
		step.desc = name + "#" + ctxid;
		step.setAttr("ctxid", new DecimalValue(ctxid));
		// 상위 트랜잭션과 연결
		step.setAttr("offset", new DecimalValue(parentOffsetTime));
		// stepId
		final long stepId = KeyGen.next();
		step.setAttr("stepId", new DecimalValue(stepId));

		// This step in the parent's profile is the parent-side link to the child.
		pctx.profile.add(step);

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);

		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
		ctx.service_name = title;
		ctx.service_hash = HashUtil.hash(ctx.service_name);

		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;
		ctx.resetStartTime(parentOffsetTime);

		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
		// child transactions are not added to the service meter
		ctx.addMeterServiceEnabled = false;

		return ctx;
	}

	/**
	 * Unlike startChild, this adds no step to the parent, because the caller supplies stepId. A
	 * childTxId of 0 draws a fresh KeyGen id. The name is used unchanged as the service name.
	 */
	public static TraceContext startSpringAsync(TraceContext pctx, String name, long stepId, long childTxId) {
		if (pctx == null) {
			return null;
		}
		final long ctxid = childTxId != 0 ? childTxId : KeyGen.next();
		final int parentOffsetTime = pctx.getElapsedTime();

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(ctx.service_name);

		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;
		ctx.startResourceBaseline();
		ctx.resetStartTime(parentOffsetTime);

		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));

		TraceContextManager.start(ctx);
		checkTraceAsyncAnnotation(ctx, pctx.isBackground);

		return ctx;
	}

	/**
	 * Works like the other startSpringAsync but reads from the snapshot, so ctx.parent stays
	 * unset. childTxid is used as is, with no fallback for 0.
	 */
	public static TraceContext startSpringAsync(SpringAsyncState state) {
		if (state == null) {
			return null;
		}

		// The offset is now minus the parent's start, which requires start_time to be on the
		// DateUtil.nanoToMillis clock. For example, a start of 1000 and a now of 1250 give 250.
		final int parentOffsetTime = (int) (DateUtil.nanoToMillis() - state.parentStartTime);

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = state.childTxid;
		ctx.mtid = state.parentMtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = state.parentMdepth;
		ctx.service_name = state.serviceName;
		ctx.service_hash = HashUtil.hash(ctx.service_name);

		ctx.mcaller_txid = state.parentTxid;
		ctx.mcaller_stepId = state.callerStepId;
		ctx.startResourceBaseline();
		ctx.resetStartTime(parentOffsetTime);

		ctx.extraFields().put("ParentTx", Long.toString(state.parentTxid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));

		TraceContextManager.start(ctx);
		checkTraceAsyncAnnotation(ctx, state.parentBackground);

		return ctx;
	}

	/**
	 * Each disabled Spring async option clears the matching active-list, active-counter or
	 * service-meter flag. A background parent keeps the child out of the service meter whatever
	 * the configuration. Flags are only cleared here, never set.
	 */
	private static void checkTraceAsyncAnnotation(TraceContext ctx, boolean parentBackground) {
		if (!ConfTrace.trace_spring_async_annotation_activetx_list_enabled) {
			ctx.addActiveTxListEnabled = false;

		}
		if (!ConfTrace.trace_spring_async_annotation_activetx_counter_enabled) {
			ctx.addActiveTxCounterEnabled = false;

		}
		if (!ConfTrace.trace_spring_async_annotation_counter_enabled) {
			ctx.addMeterServiceEnabled = false;

		}

		if (parentBackground) {
			ctx.addMeterServiceEnabled = false;
		}
	}

	static Configure conf = Configure.getInstance();

	/**
	 * Hands the context to TraceContextManager.attach and changes nothing else.
	 */
	public static void attachChild(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}

	/**
	 * 완료되는 시점에서(thread) 수행하여야 한다.
	 *
	 * @param ctx
	 */
	public static void endChild(TraceContext ctx, Throwable thr) {
		// A null context is ignored.
		if (ctx != null) {
			endChildTx(ctx, thr);
		}
	}

	private static void endChildTx(TraceContext ctx, final Throwable thr) {
		ctx.close();

		// The thrown value is recorded before the overwrite check below. That check drops
		// ctx.error when the option is on and the context's exception differs from the one held in
		// the error.
		ctx.handleEndTxErrorStack(thr);

		if (ConfTrace.trace_exception_overwrite_enabled && ctx.exception != null && ctx.error != null
				&& ctx.exception != ctx.error.exception) {
			ctx.error = null;
		}

		// end
		TraceContextManager.end(ctx.txid);
		// The service name is registered under the same hash that is stored in tx.service below.
		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
		ProfilePack profile = new ProfilePack();

		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		if (ConfTrace.txtext_txname_enabled) {
			tx.txName = ctx.service_name;
		}

		tx.wclientId = ctx.wclientId;
		tx.cipher = ParamSecurity.keyHash;
		tx.userAgent = ctx.userAgent;

		// caller-callee tx chain
		tx.mcaller_pcode = ctx.mcaller_pcode;
		tx.mcaller_okind = ctx.mcaller_okind;
		tx.mcaller_oid = ctx.mcaller_oid;
		tx.custid = ctx.custid;

		// MTID(multi-Agent Transaction ID) to trace multiple agents in one
		// transaction
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller = ctx.mcaller_txid;
		tx.mcallerStepId = ctx.mcaller_stepId;

		if (ConfTrace.trace_origin_url_enabled) {
			tx.originUrl = ctx.origin_url;
		}
		// endTime and elapsed are written to both the record and the context, and a negative
		// elapsed is clamped to 0 in both.
		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		if (tx.elapsed < 0) {
			ctx.elapsed = 0;
			tx.elapsed = 0;
		}
		tx.service = ctx.service_hash;

		// The CPU and allocation deltas subtract start values from the current thread's counters.
		// This is why the call must run on the thread that did the child's work.
		if (ctx.cpu_sampled) {
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		}

		if (ctx.malloc_sampled) {
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}

		// sql-count/time
		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;
		tx.dbcTime = ctx.dbc_time;

		// lineno(method) count
		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;
		// Only one error source is recorded, checked in this order: an existing ctx.error, an
		// exception that is not ignored, an unclosed connection, an unclosed statement, then a
		// custom leak. Business exceptions get level 10 and the others get 20.
		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;
			// biz exception 처리
			if (TxTrace.isBizException(ctx.error.className.hashCode())) {
				tx.errorLevel = 10;
			}
			TxTrace.errorMessageToTx(tx, ctx.error);
		} else if (ctx.exception != null
				&& !TxTrace.isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {
			ErrorArg arg = new ErrorArg();
			arg.exception = ctx.exception;
			arg.message = ctx.exception.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = StatError.getInstance().addError(arg);
			// biz exception 처리
			if (TxTrace.isBizException(ctx.exception) || TxTrace.isBizExceptionAndStaus(ctx.exception, ctx.status)) {
				tx.errorLevel = 10;
			} else {
				tx.errorLevel = 20;
				// On this path an alert is raised only for exceptions that are not business
				// exceptions.
				ExceptionAlert.getInstance().service(ctx, arg);
			}
			TxTrace.errorMessageToTx(tx, arg);
		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
			// not close
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			// Only the stack of the first entry in the unclosed-connection map is reported.
			StackTraceElement[] stack = (StackTraceElement[]) ctx.unclosedConnMap.entries().nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			// stmt-not-closed
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			// As with connections, only the first open statement's stack is used.
			StackTraceElement[] stack = (StackTraceElement[]) ctx.unclosedStmtMap.entries().nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		} else if (ctx.customLeak > 0) {
			// custom-leak
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		}

		// client-http
		tx.domain = ctx.http_host_hash;
		tx.referer = ctx.referer;
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		// client-ip
		if (ctx.remoteAddrIPv6) {
			// An IPv6 address is kept as text in an extra field. Otherwise remoteIp fills
			// tx.ipaddr.
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}
		tx.fields = ctx.fields;

		if (ConfTrace.trace_thread_id_enabled && ctx.thread != null)
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null)
			ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));

		// This flag was set by startChild or checkTraceAsyncAnnotation, so children that were
		// excluded there never reach the service meter.
		if (ctx.addMeterServiceEnabled) {
			MeterService.getInstance().addVirtualTx(tx);
		}
		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		// The third argument tells sendChildProfile whether thr is the REJECT marker. The context
		// is reset right after the send, so callers must not read its fields after endChild.
		DataProfileAgent.sendChildProfile(ctx, profile, thr == TxTrace.REJECT);
		ctx.reset();

	}

}
