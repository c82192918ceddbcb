/*
 * Keeps per-interval histograms of active transactions in three elapsed buckets. They are keyed by
 * caller oid, by caller project and oid, by caller kind, and, for in-progress SQL and HTTP calls,
 * by connection or host hash. Callers must run reinit before any add method, because the maps
 * start out null. Every bucket is a short that stops at Short.MAX_VALUE.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterActiveX {
	private static MeterActiveX inst = new MeterActiveX();

	public static MeterActiveX getInstance() {
		return inst;
	}

	/**
	 * Each value is a three-slot array indexed by bucket 0, 1 or 2.
	 */
	public IntKeyLinkedMap<short[]> statByOid;
	public LinkedMap<PKIND, short[]> statByGroup;
	public LinkedMap<POID, short[]> statByPoid;
	public short[] unknown;

	public IntKeyLinkedMap<short[]> act_sql_slice;

	public IntKeyLinkedMap<short[]> act_httpc_slice;

	Configure conf = Configure.getInstance();

	/**
	 * idx must be 0 to 2. A zero caller_oid goes to unknown. A caller in this agent's PCODE goes
	 * to statByOid, and any other project goes to statByPoid keyed by (pcode, oid). The kind
	 * grouping is counted as well when enabled.
	 */
	public void addTx(long caller_pcode, int caller_okind, int caller_oid, int idx) {
		if (caller_oid != 0) {
			if (caller_pcode == Configure.PCODE) {
				incCapped(statByOid.intern(caller_oid), idx);
			} else {
				incCapped(statByPoid.intern(new POID(caller_pcode, caller_oid)), idx);
			}

			if (conf.actx_meter_pkind_enabled) {
				incCapped(statByGroup.intern(new PKIND(caller_pcode, caller_okind)), idx);
			}
		} else {
			incCapped(unknown, idx);
		}

	}

	/**
	 * The int-keyed maps keep their instances and are cleared, while the POID and PKIND maps are
	 * replaced. Each create hook supplies a zeroed three-slot array.
	 */
	public void reinit() {
		this.statByOid = reset(statByOid);
		this.statByPoid = new LinkedMap<POID, short[]>() {
            @Override
            protected short[] create(POID key) {
                return new short[3];
            }
        };
		this.statByGroup = new LinkedMap<PKIND, short[]>() {
            @Override
            protected short[] create(PKIND key) {
                return new short[3];
            }
        };
		this.act_sql_slice = reset(act_sql_slice);
		this.act_httpc_slice = reset(act_httpc_slice);

		this.unknown = new short[3];

	}

	/**
	 * A null map is created with a create hook for three-slot arrays, and an existing one is
	 * cleared and returned as the same instance.
	 */
	private IntKeyLinkedMap<short[]> reset(IntKeyLinkedMap<short[]> map) {
		if (map == null) {
			map = new IntKeyLinkedMap<short[]>() {
                @Override
                protected short[] create(int key) {
                    return new short[3];
                }
            };

		} else {
			map.clear();

		}
		return map;
	}

	public void addSql(int dbc, int elapsed) {
		int idx = idx(elapsed);
		incCapped(act_sql_slice.intern(dbc), idx);
	}

	public void addHttpc(int host, int elapsed) {
		int idx = idx(elapsed);
		incCapped(act_httpc_slice.intern(host), idx);
	}

	/**
	 * Integer seconds choose the bucket: 0–2999 ms gives 0, 3000–7999 ms gives 1, and 8000 ms and
	 * up gives 2. A negative elapsed of -1000 or less divides to a negative second and falls to 2.
	 */
	private int idx(int elapsed) {
		int sec = elapsed / 1000;
		switch (sec) {
		case 0:
		case 1:
		case 2:
			return 0;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * Saturates at 32767 rather than wrapping to a negative count.
	 */
	private static void incCapped(short[] arr, int idx) {
		if (arr[idx] < Short.MAX_VALUE) {
			arr[idx]++;
		}
	}
}
