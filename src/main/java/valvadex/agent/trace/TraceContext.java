package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.SysJMX;

/** The state of one traced transaction. start_time is on the DateUtil.nanoToMillis clock. */
public class TraceContext {
	public final int collectingMode;

	public TraceContext(int collectingMode) {
		this.collectingMode = collectingMode;
		Configure conf = Configure.getInstance();
		trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
		trace_active_transaction_red_time = conf.trace_active_transaction_red_time;
	}

	public TraceContext parent;
	public Thread thread;
	public long txid;
	public long mtid;
	public boolean mtid_build_checked;
	public int mdepth;
	public long mcaller_txid;
	public long mcaller_stepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String service_name;
	public int service_hash;
	public long start_time = DateUtil.nanoToMillis();
	public long endTime;
	public int elapsed;
	public boolean isBackground;
	public volatile boolean closed;
	public List<Step> profile = new ArrayList<Step>();
	public Map<String, Value> fields = new LinkedHashMap<String, Value>();
	private final Map<String, String> extraFields = new LinkedHashMap<String, String>();

	public boolean addMeterServiceEnabled = true;
	public boolean addActiveTxListEnabled = true;
	public boolean addActiveTxCounterEnabled = true;
	public int trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time;

	public Throwable exception;
	public ErrorArg error;
	public int status;
	public long wclientId;
	public String userAgent;
	public String custid;
	public String origin_url;
	public String referer;
	public String appctx;
	public int http_host_hash;
	public boolean remoteAddrIPv6;
	public String remoteAddr;
	public String remoteIp;

	public boolean cpu_sampled;
	public long start_cpu;
	public boolean malloc_sampled;
	public long start_malloc;

	public SqlStepX sql;
	public int sql_count;
	public int sql_time;
	public int rs_count;
	public long rs_time;
	public int dbc_time;
	public boolean db_opening;
	public boolean socket_connecting;
	public int method_count;
	public int method_time;
	public int httpc_count;
	public int httpc_time;
	public int httpc_host_hash;
	public int httpc_stime;
	public int active_httpc_hash;
	public IntKeyMap<StackTraceElement[]> unclosedConnMap;
	public IntKeyMap<StackTraceElement[]> unclosedStmtMap;
	public int customLeak;
	public boolean thread_auto_killed;

	public BodyBuffer requestBodyBuffer;
	public BodyBuffer responseBodyBuffer;
	public boolean responseOutputWrapped;
	public ResponseHeaders response;

	public int getElapsedTime() {
		return (int) (DateUtil.nanoToMillis() - start_time);
	}

	/** Restarts the clock now; the offset in the parent is carried in the OffsetTime field. */
	public void resetStartTime(int parentOffsetTime) {
		start_time = DateUtil.nanoToMillis();
	}

	public Map<String, String> extraFields() {
		return extraFields;
	}

	public void setExtraField(String key, Value value) {
		fields.put(key, value);
	}

	/** Samples this thread's CPU time and allocated bytes as the transaction's starting point. */
	public void startResourceBaseline() {
		start_cpu = SysJMX.getCurrentThreadCPU();
		cpu_sampled = true;
		start_malloc = SysJMX.getCurrentThreadAllocBytes();
		malloc_sampled = true;
	}

	public void close() {
		closed = true;
	}

	/** Keeps the error the transaction ended with, unless one is already recorded. */
	public void handleEndTxErrorStack(Throwable thr) {
		if (thr != null && exception == null)
			exception = thr;
	}

	/** Drops the collected data once the transaction has been sent. */
	public void reset() {
		profile = new ArrayList<Step>();
		fields = new LinkedHashMap<String, Value>();
		extraFields.clear();
		sql = null;
		requestBodyBuffer = null;
		responseBodyBuffer = null;
		response = null;
		thread = null;
		parent = null;
	}
}
