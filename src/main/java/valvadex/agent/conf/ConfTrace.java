/*
 * Holds the agent's transaction-tracing settings as public static fields, each with an in-code
 * default, and refreshes them all from a Configure object when apply is called. apply reads most
 * keys through small helpers that look for the key with "profile" replaced by "trace" first and
 * fall back to the original "profile" key. It then derives combined values such as collection
 * modes, clamped step limits, position hashes and header-masking matchers. Header value masking is
 * rebuilt in a separate helper that logs when its effective settings change. apply returns
 * nothing; it overwrites the shared fields in place, so new settings take effect only once it has
 * run.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.body.HeaderKeyMatch;
import valvadex.agent.trace.body.MessageHeaderKeySet;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * All state is static and shared by the whole process, so each apply call replaces the previous
 * configuration for every reader of these fields.
 */
public class ConfTrace {

    /**
     * Compression settings for trace data, replaced by apply from the profile_zip_* keys or their
     * trace_zip_* aliases; the time values are milliseconds and the sizes bytes, as apply's own
     * notes mark them.
     */
    public static boolean trace_zip_enabled = true;
    public static int trace_zip_queue_size = 1000;
    public static int trace_zip_max_wait_time = 1000;
    public static int trace_zip_max_wait2_time = 5000;
    public static int trace_zip_max_buffer_size = 1024 * 1024;
    public static int trace_zip_min_size = 100;
    public static boolean debug_trace_zip_enabled = false;
    public static int debug_trace_zip_interval = 5000;
    public static int trace_txsplit_queue_size = 1000;


    public static boolean trace_http_header_enabled = false;
    private static final String DEFAULT_IGNORE_HEADER = "";
    /**
     * Two views of one ignore list, both rebuilt in apply from the same configured string: a key
     * set built from its comma-separated tokens and a HeaderKeyMatch built from the raw text.
     */
    public static StringSet trace_http_header_ignore_keys = new StringSet();
    public static HeaderKeyMatch _http_header_ignore_keys = HeaderKeyMatch.EMPTY;
    public static boolean trace_http_header_hash_enabled = false;

    // Header 값 마스킹: 기본 마스킹 대상 키.
    private static final String DEFAULT_MASK_HEADER_VALUE = "*password*,*passwd*,*pwd*,*secret*,*key,*token*,*session*,*credit*,*card*,*auth*,*principal*,*jwt*,cookie,set-cookie,referer,location,user-agent,accept,x-amzn-oidc-data";
    /**
     * The default matcher holds the built-in list plus, in some cases, the mtrace propagation
     * keys; the mask and unmask matchers come from user settings. All three start as
     * HeaderKeyMatch.EMPTY and are replaced together in applyHttpHeaderValueMask.
     */
    public static HeaderKeyMatch _http_header_value_default_keys = HeaderKeyMatch.EMPTY;
    public static HeaderKeyMatch trace_http_header_value_mask_keys = HeaderKeyMatch.EMPTY;
    public static HeaderKeyMatch trace_http_header_value_unmask_keys = HeaderKeyMatch.EMPTY;
    public static boolean trace_http_header_value_mask_enabled = true;
    public static boolean trace_http_header_mtrace_value_enabled = false;

    /**
     * Mirrors trace_http_header_value_mask_enabled after each apply, but stays false until the
     * first apply even though the mask flag itself starts true.
     */
    public static boolean _has_http_header_value_mask = false;
    /**
     * String-to-int cache capped at 1000 entries; applyHttpHeaderValueMask swaps in a fresh empty
     * one on every reload, so entries from before a reload are dropped.
     */
    public static StringIntLinkedMap _http_header_value_mask_cache = new StringIntLinkedMap().setMax(1000);

    /**
     * Last logged description of the masking settings; null means nothing has been logged yet, so
     * the first apply always logs.
     */
    private static String _http_header_value_mask_state = null;

    public static boolean trace_http_body_enabled = false;

    // reactive(spring-webflux) 기반 애플리케이션의 HTTP body 캡처. 기본 비활성(false).
    public static boolean trace_webflux_http_body_enabled = false;

    public static boolean trace_http_request_body_step_enabled = false;

    public static boolean trace_http_response_body_step_enabled = false;

    public static boolean trace_http_response_header_step_enabled = false;

    public static boolean trace_http_request_body_at_end = false;

    public static int trace_http_body_max_size = 32 * 1024;

    /**
     * apply replaces this array with the tokens of the configured comma list, whose default string
     * holds the same four entries.
     */
    public static String[] trace_http_body_content_types = {"application/json", "application/xml", "text/*",
            "application/x-www-form-urlencoded"};
    public static boolean debug_http_body_enabled = false;

    public static boolean debug_grpc_enabled = false;

    public static boolean trace_http_parameter_enabled = false;
    public static String[] trace_http_parameter_keys = null;

    public static String trace_http_parameter_url_prefix = "/";
    public static String trace_http_header_url_prefix = "/";

    public static boolean trace_connection_open_enabled = true;
    /**
     * apply clamps these so that normal <= heavy <= max holds after every reload; the initial
     * values already satisfy it (1000 <= 1020 <= 1024).
     */
    public static int trace_step_normal_count = 1000;
    public static int trace_step_heavy_count = 1020;
    public static int trace_step_max_count = 1024;
    public static int trace_step_heavy_time = 100;
    public static int trace_batch_main_step_max_count = 2000;
    public static final int DEFAULT_PROFILE_BASETIME = 500;
    /**
     * Keeps its previous value whenever profile_basetime resolves to "auto", so it only changes
     * when an explicit value is configured.
     */
    public static int trace_basetime = DEFAULT_PROFILE_BASETIME;
    public static boolean auto_trace_basetime = true;
    public static boolean trace_sql_param_enabled = false;
    public static boolean trace_batch_host_sql_param_enabled = false;
    public static boolean trace_sql_param_javatime_enabled = false;
    public static boolean trace_sql_resource_enabled = false;
    public static boolean trace_method_resource_enabled = false;
    public static boolean trace_httpc_resource_enabled = false;
    public static boolean _trace_prepare_sql = false;

    public static boolean trace_dbc_close = false;

    /**
     * Encodes two SQL-parameter switches: 1 neither, 2 dump only, 3 encoding only, 4 both. It is 0
     * only before apply first runs.
     */
    public static int _sql_param_dump_mode = 0;

    /**
     * These three flags choose _trace_collecting_mode in apply, where the highest-priority flag
     * that is true wins.
     */
    public static boolean circular_trace_enabled;
    public static boolean large_trace_enabled;
    public static boolean split_trace_enabled;


    /**
     * Set in apply to 1 simple, 2 circular, 3 large or 4 split, with split taking priority over
     * large and large over circular.
     */
    public static int _trace_collecting_mode = 1; //simple
    public static int trace_error_jdbc_fetch_max = 10000;
    public static int trace_error_sql_time_max = 30000;
    public static int trace_error_httpc_time_max = 10000;
    public static int trace_error_tx_time_max = 0;
    public static boolean trace_error_step_enabled = false;

    /**
     * Each hash is 0 when the matching array below is empty, otherwise HashUtil.hash of the
     * configured text that produced that array.
     */
    public static int _trace_position_sql_hash = 0;
    public static int _trace_position_httpc_hash = 0;
    public static int _trace_position_method_hash = 0;
    public static String[] trace_position_sql = new String[0];
    public static String[] trace_position_httpc = new String[0];
    public static String[] trace_position_method = new String[0];
    public static int trace_position_depth = 100;
    public static boolean trace_update_count = false;

    public static int trace_sql_param_length = 40;

    public static String trace_sql_param_encoding = "";

    public static boolean trace_sql_param_show_length_enabled = false;

    public static boolean trace_origin_url_enabled = true;
    public static boolean trace_origin_httpc_enabled = true;
    public static boolean trace_concern_error_enabled = true;
    public static boolean trace_custom_leak_enabled = true;

    public static boolean trace_filebody_enabled = false;
    public static String trace_filebody_postfix = ".json";
    public static int trace_filebody_length = 100;

    public static boolean trace_file_length_enabled = true;

    public static boolean trace_file_step_legacy_enabled = false;

    public static int trace_file_step_max_count = 100;

    public static boolean trace_from_stack_enabled = false;
    public static boolean custid_v1_enabled = false;
    public static boolean trace_sql_rs_enabled = true;

    public static boolean trace_sql_detached_enabled = false;
    public static String trace_sql_detached_suffix = "";
    public static int trace_sql_detached_basetime = DEFAULT_PROFILE_BASETIME;

    // SQL detached start/end 각각 제어 (기본값은 trace_sql_detached_enabled 를 따름)
    public static boolean trace_sql_detached_start_enabled = trace_sql_detached_enabled;
    /**
     * Static initialization runs in textual order, so both start as false, the initial value of
     * trace_sql_detached_enabled; apply re-derives them from the freshly read value.
     */
    public static boolean trace_sql_detached_end_enabled = trace_sql_detached_enabled;
    public static boolean trace_clickhouse_enabled = true;
    public static boolean debug_clickhouse_enabled = false;
    public static boolean trace_jdkhttpclient_enabled = true;
    public static boolean debug_jdkhttpclient_enabled = false;

    public static String httpc_driver_name = null;
    public static boolean trace_sampling_enabled = false;
    public static int trace_sampling_tps = 10000;
    public static boolean trace_send_enabled = true;
    public static boolean debug_trace_sampling = false;

    public static boolean trace_header_only_enabled = false;
    /**
     * Precomputed emptiness check for ignore_sql_hash_set, set together with it in apply.
     */
    public static boolean _has_ignore_sql = false;
    public static IntSet ignore_sql_hash_set = new IntSet();

    public static boolean trace_remote_ip6_enabled = false;
    /**
     * Two-element string arrays parsed by getTraceExtraByParam from "name:value" entries; starts
     * as an empty list.
     */
    public static List<String[]> trace_http_param_to_field = new ArrayList<String[]>(1);

    public static boolean trace_javax_servlet_enabled = true;

    public static boolean trace_sql_errorcode_enabled = true;
    public static boolean trace_sql_exception_enabled = true;

    public static boolean trace_exception_overwrite_enabled = true;

    public static boolean trace_exception_handler_overwrite_enabled = true;

    public static boolean trace_jakarta_servlet_enabled = true;
    public static boolean trace_exception_stack = false;
    public static boolean trace_exception_stack_overwrite_enabled = false;
    public static int trace_exception_depth = 50;
    public static int trace_exception_title_len = 128;

    /**
     * The per-area stack and depth fields copy trace_exception_stack (false) and
     * trace_exception_depth (50) at class load. apply later uses the newly read general values as
     * their defaults, so unset areas follow the general switch.
     */
    public static boolean trace_method_error_stack = trace_exception_stack;
    public static boolean trace_component_error_stack = trace_method_error_stack;
    public static int trace_method_error_depth = trace_exception_depth;

    public static boolean trace_sql_error_stack = trace_exception_stack;
    public static int trace_sql_error_depth = trace_exception_depth;

    public static boolean trace_endtx_error_stack = trace_exception_stack;
    public static int trace_endtx_error_depth = trace_exception_depth;

    public static boolean trace_httpc_error_stack = trace_exception_stack;
    public static int trace_httpc_error_depth = trace_exception_depth;

    public static boolean trace_socket_error_stack = trace_exception_stack;
    public static int trace_socket_error_depth = trace_exception_depth;

    public static boolean trace_create_exception_enabled = true;
    public static boolean trace_create_exception_stack = true;
    public static int trace_create_exception_depth = trace_exception_depth;

    public static IntSet ignore_sql_error_code_set = new IntSet();
    /**
     * Built-in defaults for the caller-based SQL error ignore rule, one class prefix and one error
     * code; apply passes them as defaults when reading the matching keys.
     */
    private static final String DEFAULT_IGNORE_SQL_CALLER_CLASS_PREFIXES =
            "org.hibernate.dialect.Oracle";
    private static final String DEFAULT_IGNORE_SQL_CALLER_ERROR_CODES = "910";
    public static String[] ignore_sql_caller_class_prefixes = null;
    public static IntSet ignore_sql_caller_error_code_set = new IntSet();
    public static boolean debug_sql_ignore_caller = false;

    public static boolean debug_sql_nested = false;

    public static boolean debug_ignore_tx_enabled = false;

    public static boolean trace_thread_start_enabled = false;
    public static boolean trace_thread_id_enabled = false;
    public static boolean trace_thread_name_enabled = false;
    public static boolean trace_cap_return_user_enabled = false;

    public static char url_cut_ch1 = ';';
    public static char url_cut_ch2 = (char) 0;

    public static boolean trace_tx_name_with_method_enabled = false;
    // HTTP 트랜잭션명의 메서드 분리자 (최대 2글자).
    public static String trace_tx_name_with_method_delimiter = "+";
    public static boolean trace_newname_safe_enabled = false;
    public static boolean trace_pii_check_enabled = false;

    public static int trace_reactor_count = 100;

    // TXTEXT step 항목별 제어 플래그.
    public static boolean txtext_txname_enabled = true;
    public static boolean txtext_error_enabled = true;
    // TXTEXT ERROR step 메시지 길이 제한.
    public static int txtext_error_length = 128;

    public static int trace_position_count = 1000000;

    // Scheduled 계측 (기본 off)
    public static boolean trace_spring_scheduled_enabled = false;
    public static boolean trace_spring_scheduled_activetx_list_enabled = true;
    public static boolean trace_spring_scheduled_activetx_counter_enabled = true;
    public static boolean trace_spring_scheduled_counter_enabled = true;

    // Async 계측
    // Spring Async
    public static boolean trace_spring_async_annotation_enabled = false;
    // Spring Async Trace
    public static boolean trace_spring_async_annotation_mtrace_enabled = true;
    // Spring Async 사용자 제어: 트랜잭션 이름 접두사 변경 여부
    public static boolean _has_changed_spring_async_annotation_name_prefix = false;
    // Spring Async 사용자 제어: 트랜잭션 이름 접두사 (기존 값 보관용)
    public static String _spring_async_annotation_name_prefix = null;
    // Spring Async 사용자 제어: 실시간 Active Tx
    public static boolean trace_spring_async_annotation_activetx_list_enabled = true;
    // Spring Async 사용자 제어: 실시간 Tx Counter
    public static boolean trace_spring_async_annotation_activetx_counter_enabled = true;
    // Spring Async 사용자 제어: Tx Counter 별도 카운팅
    public static boolean trace_spring_async_annotation_counter_enabled = false;
    // Spring Async 사용자 제어: 트랜잭션 이름 접두사
    public static String trace_spring_async_annotation_name_prefix = "Async@";

    //Kafka
    public static String trace_kafka_name_producer = "Kafka";
    public static String trace_kafka_name_consumer = "kafka";
    public static boolean trace_kafka_group_id_enabled = false;

    //point step
    public static boolean trace_point_step_message_enabled = false;

    //service background
    public static boolean trace_service_background_enabled = true;
    public static boolean trace_service_background_error_only_enabled = false;
    public static boolean trace_background_empty_profile_enabled = true;

    //Rmi
    public static boolean trace_rmi_enabled = true;
    public static boolean trace_rmi_header_enabled = false;
    public static boolean trace_rmi_server_method_enabled = false;
    public static StringSet trace_rmi_header_ignore_keys = new StringSet();

    //Weblogic RMI
    public static boolean trace_weblogic_rmi_enabled = true;
    public static boolean trace_weblogic_rmi_header_enabled = false;
    public static StringSet trace_weblogic_rmi_header_ignore_keys = new StringSet();

    //Weblogic EJB
    public static boolean trace_weblogic_ejb_enabled = true;

    // Executor 계측 (기본 on).
    public static boolean trace_executor_enabled = true;
    public static boolean trace_executor_background_enabled = false;


	/**
	 * Reloads every field from conf in one pass. A helper call such as getInt(conf,
	 * "profile_step_max_count", 1024) reads trace_step_max_count, falls back to
	 * profile_step_max_count and then to 1024. Direct calls on conf read only the exact key. The
	 * method is synchronized on the class, so two reloads cannot interleave, but the fields are
	 * plain statics and a thread reading them during a reload may see some values updated and
	 * others not. Several blocks depend on values set earlier in the same call.
	 */
	public static synchronized void apply(Configure conf) {
        trace_zip_enabled = getBoolean(conf, "profile_zip_enabled", true);
        trace_zip_queue_size = getInt(conf, "profile_zip_queue_size", 1000);
        trace_zip_max_wait_time = getInt(conf, "profile_zip_max_wait_time", 1000);  //mSec
        trace_zip_max_wait2_time = getInt(conf, "profile_zip_max_wait2_time", 5000); //mSec
        trace_zip_max_buffer_size = getInt(conf, "profile_zip_max_buffer_size", 1024 * 1024);//byte
        trace_zip_min_size = getInt(conf, "profile_zip_min_size", 100);//byte
        debug_trace_zip_enabled = getBoolean(conf, "debug_profile_zip_enabled", false);
        debug_trace_zip_interval = getInt(conf, "debug_profile_zip_interval", 5000);
        trace_txsplit_queue_size = getInt(conf, "trace_txsplit_queue_size", 1000);

        //for HTTP Header
        trace_http_header_enabled = getBoolean(conf, "profile_http_header_enabled", false);
        // One raw string feeds both ignore structures below, so the set and the matcher always
        // describe the same configured keys.
        String headerIgnore = getValue(conf, "profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER);
        trace_http_header_ignore_keys = new MessageHeaderKeySet(StringUtil.tokenizer(headerIgnore, ","));
        _http_header_ignore_keys = new HeaderKeyMatch(headerIgnore, false);
        trace_http_header_hash_enabled = getBoolean(conf, "profile_http_header_hash_enabled", false);
        // Runs after the header flags above. It reads ConfMTrace fields, so whether the mtrace
        // keys join the default mask depends on what ConfMTrace holds when this call is made.
        applyHttpHeaderValueMask(conf);


        // Keys that contain no "profile" map to themselves, so the helper reads the same key twice
        // and behaves like a single lookup.
        trace_http_body_enabled = getBoolean(conf, "trace_http_body_enabled", false );
        trace_webflux_http_body_enabled = getBoolean(conf, "trace_webflux_http_body_enabled", false );
        trace_http_request_body_step_enabled = getBoolean(conf, "trace_http_request_body_step_enabled", false );
        trace_http_response_body_step_enabled = getBoolean(conf, "trace_http_response_body_step_enabled", false );
        trace_http_response_header_step_enabled = getBoolean(conf, "trace_http_response_header_step_enabled", false );
        trace_http_request_body_at_end = getBoolean(conf, "trace_http_request_body_at_end", false );
        trace_http_body_max_size = getInt(conf, "trace_http_body_max_size", 32*1024);
        trace_http_body_content_types = StringUtil.tokenizer( getValue(conf, "trace_http_body_content_types", "application/json,application/xml,text/*,application/x-www-form-urlencoded"), ",");
        debug_http_body_enabled = getBoolean(conf, "debug_http_body_enabled", false );
        debug_grpc_enabled = getBoolean(conf, "debug_grpc_enabled", false );
        trace_http_parameter_enabled = getBoolean(conf, "profile_http_parameter_enabled", false);
        trace_http_parameter_keys = StringUtil.tokenizer(getValue(conf, "profile_http_parameter_keys"), ",");
        trace_http_parameter_url_prefix = getValue(conf, "profile_http_parameter_url_prefix", "/");
        trace_http_header_url_prefix = getValue(conf, "profile_http_header_url_prefix", "/");
        trace_connection_open_enabled = getBoolean(conf, "profile_connection_open_enabled", true);
        trace_sql_param_enabled = getBoolean(conf, "profile_sql_param_enabled", false);
        trace_batch_host_sql_param_enabled = getBoolean(conf, "trace_batch_host_sql_param_enabled", false);
        trace_sql_param_javatime_enabled = getBoolean(conf, "trace_sql_param_javatime_enabled", false);
        trace_sql_resource_enabled = getBoolean(conf, "profile_sql_resource_enabled", false);
        trace_method_resource_enabled = getBoolean(conf, "profile_method_resource_enabled", false);
        trace_httpc_resource_enabled = getBoolean(conf, "profile_httpc_resource_enabled", false);

        trace_step_normal_count = getInt(conf, "profile_step_normal_count", 1000);
        trace_step_heavy_count = getInt(conf, "profile_step_heavy_count", 1020);
        trace_step_max_count = getInt(conf, "profile_step_max_count", 1024);
        trace_step_heavy_time = getInt(conf, "profile_step_heavy_time", 100);
        trace_batch_main_step_max_count = getInt(conf, "trace_batch_main_step_max_count", 2000);
        // Heavy is clamped to max first, then normal to heavy, and the order matters. With normal
        // 2000, heavy 1500 and max 1024 this gives heavy 1024 and then normal 1024. The reverse
        // order would leave normal at 1500, above max.
        if (trace_step_heavy_count > trace_step_max_count) {
            trace_step_heavy_count = trace_step_max_count;
        }
        if (trace_step_normal_count > trace_step_heavy_count) {
            trace_step_normal_count = trace_step_heavy_count;
        }
        // A missing key also resolves to "auto" through the default, so auto mode is turned on and
        // trace_basetime keeps its current value.
        if ("auto".equalsIgnoreCase(getValue(conf, "profile_basetime", "auto"))) {
            auto_trace_basetime = true;
        }
        else {
            //명시적값을 지정했으면, 기본적으로 auto를 사용하지 않음
            auto_trace_basetime = getBoolean(conf, "auto_profile_basetime", hasNotKey(conf, "profile_basetime") );
            // Here a non-auto value was found, and hasNotKey is true only when neither key exists,
            // so auto mode stays off unless auto_trace_basetime or auto_profile_basetime turns it
            // on. Example: trace_basetime=800 gives a basetime of 800 with auto off.
            trace_basetime = getInt(conf, "profile_basetime", DEFAULT_PROFILE_BASETIME);
        }
        // The helper applies Configure.getIntMustUpZero to the profile key first and uses that
        // result as the default for the trace key.
        trace_error_jdbc_fetch_max = getIntMustUpZero(conf, "profile_error_jdbc_fetch_max", 10000);
        trace_error_sql_time_max = getIntMustUpZero(conf, "profile_error_sql_time_max", 30000);
        trace_error_httpc_time_max = getIntMustUpZero(conf, "profile_error_httpc_time_max", 10000);
        trace_error_tx_time_max = getInt(conf, "profile_error_tx_time_max", 0);
        trace_error_step_enabled = getBoolean(conf, "profile_error_step_enabled", false);

        _trace_prepare_sql = getBoolean(conf, "_profile_prepare_sql", false);
        trace_dbc_close = getBoolean(conf, "profile_dbc_close", false);
        // Each of the three blocks turns a configured comma list into an array and stores a hash
        // of the same raw text, or 0 when the list is empty. Any Throwable ends the block
        // silently, and the fields not yet reached keep their values from the previous apply.
        try {
            trace_position_httpc = getStringSet(conf, "profile_position_httpc", "", ",")
                    .getArray();
            if (trace_position_httpc.length > 0) {
                // getValue resolves trace before profile just as getStringSet does, so the hash is
                // taken from the same text the array came from.
                _trace_position_httpc_hash = HashUtil.hash(getValue(conf,
                        "profile_position_httpc", ""));
            } else {
                _trace_position_httpc_hash = 0;
            }
            trace_position_sql = getStringSet(conf, "profile_position_sql", "", ",")
                    .getArray();
            if (trace_position_sql.length > 0) {
                _trace_position_sql_hash = HashUtil.hash(getValue(conf, "profile_position_sql",
                        ""));
            } else {
                _trace_position_sql_hash = 0;
            }
            trace_position_method = getStringSet(conf, "profile_position_method", "", ",")
                    .getArray();
            if (trace_position_method.length > 0) {
                _trace_position_method_hash = HashUtil.hash(getValue(conf,
                        "profile_position_method", ""));
            } else {
                _trace_position_method_hash = 0;
            }
        } catch (Throwable e) {
        }
        trace_position_depth = getInt(conf, "profile_position_depth", 100);
        trace_update_count = getBoolean(conf, "profile_update_count", false);
        circular_trace_enabled = getBoolean(conf, "circular_profile_enabled", false);
        large_trace_enabled = getBoolean(conf, "large_profile_enabled", false);
        split_trace_enabled = getBoolean(conf, "split_profile_enabled", false);
        // Priority example: large and circular both true with split false gives mode 3; the mode
        // is 1 only when all three flags are false.
        if (split_trace_enabled)
            _trace_collecting_mode = 4;
        else if (large_trace_enabled)
            _trace_collecting_mode = 3;
        else if (circular_trace_enabled)
            _trace_collecting_mode = 2;
        else
            _trace_collecting_mode = 1;
        trace_sql_param_length = getInt(conf, "profile_sql_param_length", 40);
        trace_sql_param_encoding = getValue(conf, "profile_sql_param_encoding", "");
        trace_sql_param_show_length_enabled = getBoolean(conf, "profile_sql_param_show_length_enabled", false);

        // hasEncoding is true for any non-empty encoding name. Combined with the dump flag it
        // selects the mode, e.g. an encoding set with dump off gives 3.
        boolean hasEncoding = StringUtil.isNotEmpty(trace_sql_param_encoding);
        boolean dumpEnabled = getBoolean(conf, "profile_sql_param_dump_enabled", false);
        if (hasEncoding && dumpEnabled)
            _sql_param_dump_mode = 4;
        else if (hasEncoding)
            _sql_param_dump_mode = 3;
        else if (dumpEnabled)
            _sql_param_dump_mode = 2;
        else
            _sql_param_dump_mode = 1;

        trace_custom_leak_enabled = getBoolean(conf, "profile_custom_leak_enabled", true);
        trace_from_stack_enabled = getBoolean(conf, "profile_from_stack_enabled", false);

        trace_origin_url_enabled = getBoolean(conf, "profile_origin_url_enabled", true);
        trace_concern_error_enabled = getBoolean(conf, "profile_concern_error_enabled", true);

        trace_filebody_enabled = getBoolean(conf, "profile_filebody_enabled", false);
        trace_filebody_postfix = getValue(conf, "profile_filebody_postfix", ".json");
        trace_filebody_length = getInt(conf, "profile_filebody_length", 100);
        trace_file_length_enabled = getBoolean(conf, "trace_file_length_enabled", true);
        trace_file_step_legacy_enabled = getBoolean(conf, "trace_file_step_legacy_enabled", false);
        // Negative settings are raised to 0, e.g. -5 becomes 0.
        trace_file_step_max_count = Math.max(0, getInt(conf, "trace_file_step_max_count", 100));

        trace_origin_httpc_enabled = getBoolean(conf, "profile_origin_httpc_enabled", true);
        // From here most settings call conf directly, so only the exact key is read and no profile
        // alias applies.
        custid_v1_enabled = conf.getBoolean("custid_v1_enabled", false);
        trace_sql_rs_enabled = conf.getBoolean("trace_sql_rs_enabled", true);
        trace_sql_detached_enabled = conf.getBoolean("trace_sql_detached_enabled", false);
        trace_sql_detached_suffix = conf.getValue("trace_sql_detached_suffix", "");
        trace_sql_detached_basetime = conf.getInt("trace_sql_detached_basetime", DEFAULT_PROFILE_BASETIME);
        // Both default to the trace_sql_detached_enabled value read just above, so they must stay
        // after it to follow that switch when unset.
        trace_sql_detached_start_enabled = conf.getBoolean("trace_sql_detached_start_enabled", trace_sql_detached_enabled);
        trace_sql_detached_end_enabled = conf.getBoolean("trace_sql_detached_end_enabled", trace_sql_detached_enabled);
        trace_clickhouse_enabled = conf.getBoolean("trace_clickhouse_enabled", true);
        debug_clickhouse_enabled = conf.getBoolean("debug_clickhouse_enabled", false);
        trace_jdkhttpclient_enabled = conf.getBoolean("trace_jdkhttpclient_enabled", true);
        debug_jdkhttpclient_enabled = conf.getBoolean("debug_jdkhttpclient_enabled", false);
        httpc_driver_name = conf.getValue("httpc_driver_name");
        trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
        debug_trace_sampling = conf.getBoolean("debug_trace_sampling", false);
        trace_header_only_enabled = conf.getBoolean("trace_header_only_enabled", false);

        ignore_sql_hash_set = conf.getIntSet("ignore_sql_hash_set", "", ",");
        // Computed from the freshly read set, so callers can test one boolean instead of the set's
        // size.
        _has_ignore_sql = ignore_sql_hash_set.size() > 0;

        trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);

        // Passing the current list lets getTraceExtraByParam return it unchanged when it is
        // already empty and the key is unset.
        trace_http_param_to_field = getTraceExtraByParam(conf, "trace_http_param_to_field", trace_http_param_to_field);

        // Needs both the global transaction_enabled flag and its own key; because of the
        // short-circuit, the key is not read when transactions are off.
        trace_javax_servlet_enabled = conf.transaction_enabled
                && conf.getBoolean("trace_javax_servlet_enabled", true);
        trace_sql_errorcode_enabled = conf.getBoolean("trace_sql_errorcode_enabled", true);
        trace_sql_exception_enabled = conf.getBoolean("trace_sql_exception_enabled", true);

        trace_exception_overwrite_enabled = conf.getBoolean("trace_exception_overwrite_enabled", true);

        trace_exception_handler_overwrite_enabled = conf.getBoolean("trace_exception_handler_overwrite_enabled", true);

        trace_jakarta_servlet_enabled = conf.transaction_enabled
                && conf.getBoolean("trace_jakarta_servlet_enabled", true);
        // The general stack flag and depth must be read before the per-area settings below, which
        // use them as defaults. For example, trace_exception_stack=true with no
        // trace_sql_error_stack key makes SQL errors capture stacks too.
        trace_exception_stack = getBoolean(conf, "profile_exception_stack", false);
        trace_exception_stack_overwrite_enabled = conf.getBoolean("trace_exception_stack_overwrite_enabled", false);
        trace_exception_depth = conf.getInt("trace_exception_depth", 50);

        trace_sql_error_stack = conf.getBoolean("trace_sql_error_stack", trace_exception_stack);
        trace_sql_error_depth = conf.getInt("trace_sql_error_depth", trace_exception_depth);

        trace_httpc_error_stack = conf.getBoolean("trace_httpc_error_stack", trace_exception_stack);
        trace_httpc_error_depth = getInt(conf, "trace_httpc_error_depth", trace_exception_depth);

        trace_socket_error_stack = conf.getBoolean("trace_socket_error_stack", trace_exception_stack);
        trace_socket_error_depth = getInt(conf, "trace_socket_error_depth", trace_exception_depth);

        trace_method_error_stack = conf.getBoolean("trace_method_error_stack", trace_exception_stack);
        // Defaults to the method setting just read, so component errors follow method errors
        // unless set separately.
        trace_component_error_stack = conf.getBoolean("trace_component_error_stack", trace_method_error_stack);
        trace_method_error_depth = conf.getInt("trace_method_error_depth", trace_exception_depth);

        trace_endtx_error_stack = conf.getBoolean("trace_endtx_error_stack", trace_exception_stack);
        trace_endtx_error_depth = conf.getInt("trace_endtx_error_depth", trace_exception_depth);

        trace_create_exception_enabled = conf.getBoolean("trace_create_exception_enabled", true);
        trace_create_exception_stack = conf.getBoolean("trace_create_exception_stack", true);
        trace_create_exception_depth = conf.getInt("trace_create_exception_depth", trace_exception_depth);

        trace_exception_title_len = conf.getInt("trace_exception_title_len", 128);

        ignore_sql_error_code_set = conf.getIntSet("ignore_sql_error_code_set", "", ",");
        ignore_sql_caller_class_prefixes = StringUtil.tokenizer(
            conf.getValue("ignore_sql_caller_class_prefixes", DEFAULT_IGNORE_SQL_CALLER_CLASS_PREFIXES),
            ",");
        // Parsed with "," like the SQL error code set above, falling back to the single built-in
        // code when the key is absent.
        ignore_sql_caller_error_code_set = conf.getIntSet(
            "ignore_sql_caller_error_code_set", DEFAULT_IGNORE_SQL_CALLER_ERROR_CODES, ",");
        debug_sql_ignore_caller = conf.getBoolean("debug_sql_ignore_caller", false);

        debug_sql_nested = conf.getBoolean("debug_sql_nested", conf.getBoolean("debug_sql_nasted", false));

        debug_ignore_tx_enabled = conf.getBoolean("debug_ignore_tx_enabled", false);

        trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);
        trace_thread_id_enabled = conf.getBoolean("trace_thread_id_enabled", false);
        trace_thread_name_enabled = conf.getBoolean("trace_thread_name_enabled", false);
        trace_cap_return_user_enabled = conf.getBoolean("trace_cap_return_user_enabled", false);

        url_cut_ch1 = conf.getChar("url_cut_ch1", ';');
        url_cut_ch2 = conf.getChar("url_cut_ch2", (char) 0);

        trace_tx_name_with_method_enabled = conf.getBoolean("trace_tx_name_with_method_enabled", false);
        // Empty values fall back to "+" and others are cut to at most two characters, e.g. "::>"
        // becomes "::".
        trace_tx_name_with_method_delimiter =
                conf.getValue("trace_tx_name_with_method_delimiter", "+");
        trace_tx_name_with_method_delimiter = StringUtil.isEmpty(trace_tx_name_with_method_delimiter)
                ? "+" : StringUtil.truncate(trace_tx_name_with_method_delimiter, 2);
        trace_newname_safe_enabled = conf.getBoolean("trace_newname_safe_enabled", false);
        trace_pii_check_enabled = conf.getBoolean("trace_pii_check_enabled", false);

        trace_reactor_count = conf.getInt("trace_reactor_count", 100);

        txtext_txname_enabled = conf.getBoolean("txtext_txname_enabled", true);
        txtext_error_enabled = conf.getBoolean("txtext_error_enabled", true);
        txtext_error_length = conf.getInt("txtext_error_length", 128);
        if (txtext_error_length < 1) //0 or negative = disable.
            txtext_error_enabled = false;

        trace_position_count = conf.getInt("trace_position_count", 1000000);


        trace_spring_scheduled_enabled = conf.getBoolean("trace_spring_scheduled_enabled", false);
        // Scheduled 사용자 제어: 실시간 Active Tx
        trace_spring_scheduled_activetx_list_enabled = conf.getBoolean("trace_spring_scheduled_activetx_list_enabled", true);
        // Scheduled 사용자 제어: 실시간 Tx Counter
        trace_spring_scheduled_activetx_counter_enabled = conf.getBoolean("trace_spring_scheduled_activetx_counter_enabled", true);
        // Scheduled 사용자 제어: Tx Counter 별도 카운팅
        trace_spring_scheduled_counter_enabled = conf.getBoolean("trace_spring_scheduled_counter_enabled", true);


        // Defaults to true here while the field starts false, so the feature is off before the
        // first apply and on afterwards unless the key says false.
        trace_spring_async_annotation_enabled = conf.getBoolean("trace_spring_async_annotation_enabled", true);

        trace_spring_async_annotation_mtrace_enabled = conf.getBoolean("trace_spring_async_annotation_mtrace_enabled", true);

        // Spring Async 사용자 제어: 실시간 Active Tx
        trace_spring_async_annotation_activetx_list_enabled = conf.getBoolean("trace_spring_async_annotation_activetx_list_enabled", true);
        // Spring Async 사용자 제어: 실시간 Tx Counter
        trace_spring_async_annotation_activetx_counter_enabled = conf.getBoolean("trace_spring_async_annotation_activetx_counter_enabled", true);
        // Spring Async 사용자 제어: Tx Counter 별도 카운팅
        trace_spring_async_annotation_counter_enabled = conf.getBoolean("trace_spring_async_annotation_counter_enabled", false);

        // Spring Async 사용자 제어: 트랜잭션 이름 접두사
        trace_spring_async_annotation_name_prefix = conf.getValue("trace_spring_async_annotation_name_prefix", "Async@");
        // _spring_async_annotation_name_prefix holds the prefix from the previous apply, and the
        // flag is true only when such a value exists and differs. A first apply with "Async@"
        // gives false, a later apply with "Job@" gives true, and a further apply still with "Job@"
        // gives false again.
        _has_changed_spring_async_annotation_name_prefix = (_spring_async_annotation_name_prefix != null &&
                !_spring_async_annotation_name_prefix.equals(trace_spring_async_annotation_name_prefix));
        _spring_async_annotation_name_prefix = trace_spring_async_annotation_name_prefix;


        trace_kafka_name_producer = conf.getValue("trace_kafka_name_producer", "Kafka");
        // Names longer than 20 characters are cut to their first 20; the consumer name below gets
        // the same treatment.
        trace_kafka_name_producer = trace_kafka_name_producer.length() > 20 ?
                trace_kafka_name_producer.substring(0, 20) : trace_kafka_name_producer;

        trace_kafka_name_consumer = conf.getValue("trace_kafka_name_consumer", "kafka");
        trace_kafka_name_consumer = trace_kafka_name_consumer.length() > 20 ?
                trace_kafka_name_consumer.substring(0, 20) : trace_kafka_name_consumer;
        trace_kafka_group_id_enabled = conf.getBoolean("trace_kafka_group_id_enabled", false);

        trace_point_step_message_enabled = conf.getBoolean("trace_point_step_message_enabled", false);

        trace_service_background_enabled = conf.getBoolean("trace_service_background_enabled", true);
        trace_service_background_error_only_enabled = conf.getBoolean("trace_service_background_error_only_enabled", false);
        trace_background_empty_profile_enabled = conf.getBoolean("trace_background_empty_profile_enabled", true);
        trace_rmi_enabled = conf.getBoolean("trace_rmi_enabled", true);
        trace_rmi_header_enabled = conf.getBoolean("trace_rmi_header_enabled", false);
        trace_rmi_server_method_enabled = conf.getBoolean("trace_rmi_server_method_enabled", false);
        // A new set replaces the old one on each reload, built from the comma-separated tokens of
        // the configured value.
        trace_rmi_header_ignore_keys = new StringSet(StringUtil.tokenizer(
                getValue(conf, "trace_rmi_header_ignore_keys", ""), ","));
        trace_weblogic_rmi_enabled = conf.getBoolean("trace_weblogic_rmi_enabled", true);
        trace_weblogic_rmi_header_enabled = conf.getBoolean("trace_weblogic_rmi_header_enabled", false);
        trace_weblogic_rmi_header_ignore_keys = new StringSet(StringUtil.tokenizer(
                getValue(conf, "trace_weblogic_rmi_header_ignore_keys", ""), ","));
        trace_weblogic_ejb_enabled = conf.getBoolean("trace_weblogic_ejb_enabled", true);

        trace_executor_enabled = conf.getBoolean("trace_executor_enabled", true);
        trace_executor_background_enabled = conf.getBoolean("trace_executor_background_enabled", false);
    }

    // header 값 마스킹 설정을 읽어 기본/mask/unmask 패턴을 구성하고, 상태가 바뀌면 로그로 남긴다.
    private static void applyHttpHeaderValueMask(Configure conf) {
        // The raw mask and unmask strings are kept for the logged state text and are also parsed
        // below into matchers.
        String mask = getValue(conf, "profile_http_header_value_mask_keys",
                "");
        String unmask = getValue(conf, "profile_http_header_value_unmask_keys",
                "");
        trace_http_header_value_mask_enabled = getBoolean(conf,
                "profile_http_header_value_mask_enabled", true);
        trace_http_header_mtrace_value_enabled = getBoolean(conf,
                "profile_http_header_mtrace_value_enabled", false);
        // Built fresh on every call, so mtrace keys added below never pile up across reloads and
        // disappear once their condition no longer holds.
        HeaderKeyMatch def = new HeaderKeyMatch(
                DEFAULT_MASK_HEADER_VALUE, true);
        // mtrace 값 노출이 꺼져 있으면 mtrace 전파 키도 기본 마스킹 대상에 넣는다.
        if (!trace_http_header_mtrace_value_enabled && ConfMTrace.mtrace_enabled) {
            // The keys are taken from ConfMTrace's fields as they are now; if those fields change
            // later, the default matcher keeps the old keys until this method runs again.
            def.addExact(ConfMTrace._trace_mtrace_poid_key);
            def.addExact(ConfMTrace._trace_mtrace_caller_key);
            def.addExact(ConfMTrace._trace_mtrace_spec_key1);
        }
        HeaderKeyMatch maskKeys = new HeaderKeyMatch(mask, false);
        HeaderKeyMatch unmaskKeys = new HeaderKeyMatch(unmask, false);
        // The matchers are built in locals and assigned only once complete; the fields are then
        // swapped one at a time.
        _http_header_value_default_keys = def;
        trace_http_header_value_mask_keys = maskKeys;
        trace_http_header_value_unmask_keys = unmaskKeys;
        _has_http_header_value_mask = trace_http_header_value_mask_enabled;
        // The cache is replaced whenever the rules are rebuilt, so no entry from the earlier
        // settings survives a reload.
        _http_header_value_mask_cache = new StringIntLinkedMap().setMax(1000);
        // The state text holds the raw strings, the parsed matchers and both flags, so a change in
        // any of them makes it differ from the stored one.
        String state = "enabled=" + trace_http_header_value_mask_enabled + " mask=" + mask + " (" + maskKeys
                + ") unmask=" + unmask + " (" + unmaskKeys + ") default=(" + def + ") mtrace_value="
                + trace_http_header_mtrace_value_enabled;
        // Logs only on change: the first call logs because the stored state is null, and repeated
        // reloads with the same settings stay silent.
        if (!state.equals(_http_header_value_mask_state)) {
            _http_header_value_mask_state = state;
            Logger.println("HttpHeader", "ValueMask: " + state);
        }
    }

    /**
     * Parses a comma list of name:value entries into two-element arrays. Each token is trimmed and
     * split on ":", and tokens that do not give exactly two parts are dropped, e.g. "id:userId, x"
     * keeps only {id, userId}. When the key is unset or empty, org is returned only if it is
     * non-null and empty; otherwise a new empty list comes back, so previously configured pairs
     * are cleared.
     */
    protected static List<String[]> getTraceExtraByParam(Configure conf, String key, List<String[]> org) {
        String v = conf.getValue(key);
        if (v != null && v.length() > 0) {
            StringTokenizer nizer = new StringTokenizer(v, ",");
            ArrayList<String[]> arr = new ArrayList<String[]>();
            while (nizer.hasMoreTokens()) {
                String s = StringUtil.trimEmpty(nizer.nextToken());
                String[] pair = StringUtil.tokenizer(s, ":");
                if (pair != null && pair.length == 2){
                    arr.add(pair);
                }
            }
            return arr;
        }
        if (org != null && org.size() <= 0) {
            return org;
        }
        return new ArrayList<String[]>(1);
    }

    /**
     * Reads the trace key with the profile key's value as its fallback and has no default of its
     * own, so the result is whatever Configure returns when both keys are missing.
     */
    private static String getValue(Configure conf, String profileKey) {
        // replace changes every occurrence: _profile_prepare_sql becomes _trace_prepare_sql and
        // debug_profile_zip_enabled becomes debug_trace_zip_enabled, while keys without "profile"
        // stay unchanged.
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getValue(traceKey, conf.getValue(profileKey));
    }

    /**
     * The profile key's value, or defaultValue, is passed as the default text for the trace key,
     * so the set is split by deli from whichever key wins.
     */
    private static StringLinkedSet getStringSet(Configure conf, String profileKey, String defaultValue, String deli) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getStringSet(traceKey, conf.getValue(profileKey, defaultValue), deli);
    }

    private static int getIntMustUpZero(Configure conf, String profileKey, int def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getIntMustUpZero(traceKey, conf.getIntMustUpZero(profileKey, def));
    }

    /**
     * True only when neither the trace key nor the profile key is present.
     */
    private static boolean hasNotKey(Configure conf, String profileKey) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.hasNotKey(traceKey) && conf.hasNotKey(profileKey);
    }

    private static String getValue(Configure conf, String profileKey, String def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getValue(traceKey, conf.getValue(profileKey, def));
    }

    /**
     * The profile lookup is evaluated first and its result becomes the default for the trace
     * lookup; getValue and getBoolean use the same pattern.
     */
    private static int getInt(Configure conf, String profileKey, int def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getInt(traceKey, conf.getInt(profileKey, def));
    }

    private static boolean getBoolean(Configure conf, String profileKey, boolean def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getBoolean(traceKey, conf.getBoolean(profileKey, def));
    }
}
