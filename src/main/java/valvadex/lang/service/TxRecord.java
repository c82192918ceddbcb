package valvadex.lang.service;

import java.util.Map;

import valvadex.lang.value.Value;

public class TxRecord {
	public long txid;
	public String txName;
	public int service;
	public long wclientId;
	public int cipher;
	public String userAgent;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String custid;
	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcallerStepId;
	public String originUrl;
	public long endTime;
	public int elapsed;
	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int dbcTime;
	public int methodCount;
	public int methodTime;
	public int error;
	public int errorLevel;
	public String errorMessage;
	public int domain;
	public String referer;
	public int httpcCount;
	public int httpcTime;
	public String ipaddr;
	public Map<String, Value> fields;
}
