/*
 * Holds the agent's settings as public fields and as static fields of the Conf* classes, all
 * filled by apply from one Properties snapshot. getInstance builds the single instance, loads it
 * once and then starts it as a daemon thread. That thread polls the file's modification time every
 * three seconds and, on a change, reloads and runs the ConfObserver callbacks. Each reload swaps
 * in a new Properties object before apply reads it, so the typed getters parse the latest
 * snapshot, trim values and fall back to the given default when a key is absent or unparsable.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.TreeMap;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfWeaving;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent's settings, read from the properties file named by the system property
 * valvadex.config (default ./valvadex.conf). A missing file means all defaults. A daemon thread
 * reads the file again when it changes, re-applies the Conf* classes and runs the ConfObserver
 * callbacks.
 */
public class Configure extends Thread {
	public static final String CONFIG_PROPERTY = "valvadex.config";
	/**
	 * Static so packs can be stamped without the instance; each apply overwrites it from the pcode
	 * key, and it is 0 when that key is absent or not a number.
	 */
	public static long PCODE;

	private static Configure instance;

	/**
	 * The first call loads the settings before the polling thread starts, so no caller sees an
	 * instance whose fields were never applied. Synchronized, so concurrent first calls create one
	 * instance and one thread.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			instance.setName("valvadex-conf");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Replaced whole by reload, never edited, so the getters read whichever snapshot is current.
	 */
	private Properties properties = new Properties();
	private final File file = new File(System.getProperty(CONFIG_PROPERTY, "./valvadex.conf"));
	private long lastModified = -1;

	public boolean transaction_enabled;
	public String collector_host;
	public int collector_port;
	public int counter_interval;
	public String object_name;
	public boolean thread_dump_enabled;
	public int thread_dump_actx;
	public int tx_active_timeout;
	public int trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time;
	public boolean actx_meter_enabled;
	public boolean actx_meter_pkind_enabled;
	public boolean auto_thread_kill_enabled;
	public int auto_thread_kill_elapsed;
	public IntSet auto_thread_kill_domain;
	public boolean auto_thread_kill_warning_enabled;
	public long long_active_alert_limit;
	public boolean too_many_actx_alert_enabled;
	public int too_many_actx_alert_limit;
	public boolean app_context_enabled;
	public boolean vertx_context_enabled;
	public IntSet biz_exceptions;
	public IntSet ignore_exceptions;
	public String param_security_key;

	public void run() {
		while (true) {
			ThreadUtil.sleep(3000);
			// File.lastModified reports 0 for a missing file, so deleting or creating the file
			// also counts as a change and triggers a reload.
			if (file.lastModified() != lastModified) {
				reload();
				ConfObserver.run();
			}
		}
	}

	synchronized void reload() {
		// Taken before the read, so a write that lands during the read leaves a newer time on disk
		// and the next poll loads again.
		lastModified = file.lastModified();
		Properties p = new Properties();
		InputStream in = null;
		try {
			// With no file, p stays empty and apply sets every default.
			if (file.isFile()) {
				in = new FileInputStream(file);
				p.load(in);
			}
		} catch (Throwable t) {
			// A read failure is logged and apply still runs on whatever p holds, with defaults for
			// the missing keys.
			Logger.println("Config", t);
		} finally {
			FileUtil.close(in);
		}
		// Swapped in before apply, because apply reads only through the getters.
		properties = p;
		apply();
		// The TreeMap copy logs the keys in sorted order.
		Logger.println("Config", (file.isFile() ? "loaded " : "no file, defaults: ") + file.getAbsolutePath() + " "
				+ new TreeMap<Object, Object>(p));
	}

	private void apply() {
		// Runs first, so the remaining lines of this reload, including the summary that reload
		// logs, go to the file log_file names.
		Logger.open(getValue("log_file"));
		transaction_enabled = getBoolean("transaction_enabled", true);
		collector_host = getValue("collector_host", "127.0.0.1");
		collector_port = getInt("collector_port", 6600);
		counter_interval = getInt("counter_interval", 5000);
		object_name = getValue("object_name",
				"agent-" + ManagementFactory.getRuntimeMXBean().getName().replace('@', '-'));
		PCODE = getLong("pcode", 0);
		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_actx = getInt("thread_dump_actx", 0);
		tx_active_timeout = getInt("tx_active_timeout", 0);
		trace_active_transaction_yellow_time = getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = getInt("trace_active_transaction_red_time", 8000);
		actx_meter_enabled = getBoolean("actx_meter_enabled", true);
		actx_meter_pkind_enabled = getBoolean("actx_meter_pkind_enabled", false);
		auto_thread_kill_enabled = getBoolean("auto_thread_kill_enabled", false);
		auto_thread_kill_elapsed = getInt("auto_thread_kill_elapsed", 0);
		// The empty default yields an empty set; getIntSet skips non-numeric items.
		auto_thread_kill_domain = getIntSet("auto_thread_kill_domain", "", ",");
		auto_thread_kill_warning_enabled = getBoolean("auto_thread_kill_warning_enabled", true);
		long_active_alert_limit = getLong("long_active_alert_limit", 0);
		too_many_actx_alert_enabled = getBoolean("too_many_actx_alert_enabled", false);
		too_many_actx_alert_limit = getInt("too_many_actx_alert_limit", 100);
		app_context_enabled = getBoolean("app_context_enabled", false);
		vertx_context_enabled = getBoolean("vertx_context_enabled", false);
		// Stored as hashes of class names rather than the names themselves; see hashSet.
		biz_exceptions = hashSet(getValue("biz_exceptions", ""));
		ignore_exceptions = hashSet(getValue("ignore_exceptions", ""));
		param_security_key = getValue("param_security_key", "");
		// The Conf* classes read the same snapshot after the fields above are set.
		ConfMTrace.apply(this);
		ConfTrace.apply(this);
		ConfActiveStack.apply(this);
		ConfDebug.apply(this);
		ConfLogSink.apply(this);
		ConfWeaving.apply(this);
	}

	private static IntSet hashSet(String classNames) {
		IntSet set = new IntSet();
		for (String name : StringUtil.tokenizer(classNames, ","))
			set.add(name.hashCode()); // TxChild looks up exception class names by String.hashCode
		return set;
	}

	public String getValue(String key) {
		String v = properties.getProperty(key);
		// Trimmed, so " 8080 " parses as 8080 in getInt.
		return v == null ? null : v.trim();
	}

	public String getValue(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key);
		// Case is ignored; any other text, such as yes or 1, and a missing key give def.
		if ("true".equalsIgnoreCase(v))
			return true;
		if ("false".equalsIgnoreCase(v))
			return false;
		return def;
	}

	public int getInt(String key, int def) {
		try {
			// A missing key passes null, and Integer.parseInt(null) throws NumberFormatException,
			// so absent and malformed values alike return def; 99999999999 overflows int and also
			// returns def.
			return Integer.parseInt(getValue(key));
		} catch (Exception e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			// An absent, malformed or out-of-range value returns def in the same way as getInt.
			return Long.parseLong(getValue(key));
		} catch (Exception e) {
			return def;
		}
	}

	/** The value when it is above zero, else def. */
	public int getIntMustUpZero(String key, int def) {
		int v = getInt(key, def);
		// A value of 0 or -5 gives def and 7 gives 7; the check does not apply to def itself.
		return v > 0 ? v : def;
	}

	public IntSet getIntSet(String key, String def, String deli) {
		IntSet set = new IntSet();
		// Each token must be a whole integer: "1,x,3" gives {1, 3}.
		for (String s : StringUtil.tokenizer(getValue(key, def), deli)) {
			try {
				set.add(Integer.parseInt(s));
			} catch (NumberFormatException ignore) {
			}
		}
		return set;
	}

	public StringLinkedSet getStringSet(String key, String def, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		for (String s : StringUtil.tokenizer(getValue(key, def), deli))
			set.put(s);
		return set;
	}

	public boolean hasNotKey(String key) {
		// Checks the raw key, so a key that is present with a blank value counts as set, even
		// though getValue would return an empty string for it.
		return !properties.containsKey(key);
	}

	public char getChar(String key, char def) {
		String v = getValue(key);
		// Only the first character is kept, so "abc" gives 'a'; an absent or blank value gives
		// def.
		return v == null || v.length() == 0 ? def : v.charAt(0);
	}
}
