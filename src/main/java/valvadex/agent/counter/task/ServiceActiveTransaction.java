/*
 * Each counter cycle walks every live trace context once and fills the pack's active-transaction
 * count, three elapsed slices and status slots. It also feeds MeterActiveX, the app-context meter
 * and MeterUsers. In the same walk it may stop over-long threads and collects timed-out
 * transactions, which are ended after the walk. After that it raises alerts, triggers the context
 * and Vert.x collectors, and publishes the active count to OpenMxEng. The constructor starts the
 * stack-dump singletons, so sampling begins as soon as this task is created.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.app.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.app.vertx.VertxSendRequestStatCollector;
import valvadex.agent.app.vertx.VertxStatRedisClientCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.AsyncStackDump;
import valvadex.agent.counter.meter.LongtimeActiveWarning;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;

public class ServiceActiveTransaction implements ICounterTask {
	Configure conf = Configure.getInstance();

	/**
	 * getInstance creates the dump singletons on first call, and AsyncStackDump starts its own
	 * daemon thread then. ThreadDump is only started when thread dumps are enabled.
	 */
	public ServiceActiveTransaction() {
		ActiveStackDump.getInstance();
		AsyncStackDump.getInstance();
		if (conf.thread_dump_enabled) {
			ThreadDump.getInstance();
		}
	}

	public void process(CounterPack1 pack) {
		int[] slice = new int[3];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		// Null when tx_active_timeout is zero or less, which turns timeout ending off.
		ArrayList<TraceContext> terminate = conf.tx_active_timeout <= 0 ? null : new ArrayList<TraceContext>();

		if (conf.thread_dump_enabled) {
			// A dump is requested once the number of contexts reaches thread_dump_actx, when that
			// threshold is positive.
			if (conf.thread_dump_actx > 0 && TraceContextManager.size() >= conf.thread_dump_actx) {
				ThreadDump.trigger();
			}
		}
		MeterActiveX activeX = null;
		if (conf.actx_meter_enabled) {
			activeX = MeterActiveX.getInstance();
			// reinit discards the previous cycle's buckets, so MeterActiveX reflects only this
			// walk.
			activeX.reinit();
		}

		int[] stat = new int[CounterPack1.active_stat_keys.length];
		AppCtxStatCollector perfByContext = AppCtxStatCollector.getInstance();
		VertxReceiveRequestStatCollector perfByVertxReceiveRequest = VertxReceiveRequestStatCollector.getInstance();
		VertxSendRequestStatCollector perfByVertxSendRequest = VertxSendRequestStatCollector.getInstance();
		VertxStatRedisClientCollector perfByVertxStatRedisClient = VertxStatRedisClientCollector.getInstance();

		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) {
				continue;
			}
			// Contexts with this flag off are left out of every count and action below.
			if (ctx.addActiveTxCounterEnabled == false) {
				continue;
			}

			// A closed context is handed to endAsync by its txid and not counted as active.
			if (ctx.closed) {
				TraceContextManager.endAsync(ctx.txid);
				continue;
			}

			// div is the slice index reused by the meters. With yellow 3000 and red 8000, an
			// elapsed of 5000 lands in slice[1] with div 1.
			int div = 0;
			int elapsed = ctx.getElapsedTime();
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				slice[1]++;
				div = 1;
			} else {
				slice[2]++;
				div = 2;
			}

			pack.active_tx_count++;
			perfByContext.activeTx(ctx.appctx, div);
			if (activeX != null) {
				activeX.addTx(ctx.mcaller_pcode, ctx.mcaller_okind, ctx.mcaller_oid, div);
				int httpc_host_hash = ctx.httpc_host_hash;
				// An in-progress HTTP call takes precedence over SQL. Subtracting the call's start
				// time gives the time spent in that call alone.
				if (httpc_host_hash != 0) {
					activeX.addHttpc(httpc_host_hash, elapsed - ctx.httpc_stime);
				} else {
					SqlStepX sql = ctx.sql;
					if (sql != null) {
						activeX.addSql(sql.dbc, (elapsed - sql.start_time));
					}
				}

			}

			countingStatus(ctx, stat);

			// A kill needs a threshold of at least 1000 ms and an elapsed time strictly above it.
			if (conf.auto_thread_kill_enabled && conf.auto_thread_kill_elapsed >= 1000
					&& conf.auto_thread_kill_elapsed < elapsed) {
				try {
					// An empty domain set applies the kill to every host, and otherwise only to
					// listed host hashes.
					if (conf.auto_thread_kill_domain.size() == 0
							|| conf.auto_thread_kill_domain.contains(ctx.http_host_hash)) {

						// The flag is set before stop is attempted, so each context gets at most
						// one attempt and one message, even if stop throws.
						if (!ctx.thread_auto_killed) {
							ctx.thread_auto_killed = true;
							try {
								ctx.thread.stop();
							} catch (Exception ign) {
							}

							// A null thread, whose stop call lands in the ignored catch, is
							// reported as id 0 and name unknown.
							long thrid = ctx.thread == null ? 0 : ctx.thread.getId();
							String tname = ctx.thread == null ? "unknown" : ctx.thread.getName();

							String msg = "Auto thread killed url=" + ctx.service_name + " thread=[" + thrid + "] "
									+ tname + " elapsed=" + elapsed;
							if (conf.auto_thread_kill_warning_enabled) {
								Alert.autoThreadKill(ctx.service_name, thrid, tname, elapsed, msg);
							}
							Logger.info("THREAD-KILL", msg);
						}
					}
				} catch (Throwable t) {
					Logger.println("THREAD-KILL", 10, "auto thread killed url=" + ctx.service_name, t);
				}
			}

			// Timed-out contexts are only collected here; they are ended with lost_trace after the
			// walk finishes.
			if (terminate != null) {
				if (elapsed >= conf.tx_active_timeout) {
					terminate.add(ctx);
				}
			}

			MeterUsers.addActive(ctx.wclientId);
		}

		pack.setActiveTxSlice(slice);
		pack.setActiveStat(stat);

		if (terminate != null) {
			for (int i = 0; i < terminate.size(); i++) {
				TraceContext ctx = terminate.get(i);
				TxTrace.endTx(ctx, VALVADEX_ERROR.lost_trace);
			}
		}

		if (conf.long_active_alert_limit > 0L) {
			// This call only obtains the LongtimeActiveWarning singleton.
			LongtimeActiveWarning.getInstance();
		}

		if (conf.too_many_actx_alert_enabled) {
			Alert.checkTooManyActiveTx(pack.active_tx_count);
		}

		if (conf.app_context_enabled) {
			perfByContext.trigger(pack.time);
		}
		
		if (conf.vertx_context_enabled) {
			perfByVertxReceiveRequest.trigger(pack.time);
			perfByVertxSendRequest.trigger(pack.time);
			perfByVertxStatRedisClient.trigger(pack.time);
		}

		// Published after all per-context counting, so it equals the pack's final active_tx_count.
		OpenMxEng.app_tx_active_count = pack.active_tx_count;
	}

	// stat slots: 0 service, 1 sql, 2 httpc, 3 db open, 4 socket connect
	private void countingStatus(TraceContext ctx, int[] stat) {
		if (ctx.sql != null) {
			stat[1]++;
		} else if (ctx.active_httpc_hash != 0) {
			stat[2]++;
		} else if (ctx.db_opening) {
			stat[3]++;
		} else if (ctx.socket_connecting) {
			stat[4]++;
		} else {
			stat[0]++;
		}
	}
}
