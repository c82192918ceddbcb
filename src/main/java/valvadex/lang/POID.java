package valvadex.lang;

/** A caller's project code and object id, used as a map key. */
public class POID {
	public final long pcode;
	public final int oid;

	public POID(long pcode, int oid) {
		this.pcode = pcode;
		this.oid = oid;
	}

	public boolean equals(Object o) {
		return o instanceof POID && ((POID) o).pcode == pcode && ((POID) o).oid == oid;
	}

	public int hashCode() {
		return (int) (pcode ^ (pcode >>> 32)) * 31 + oid;
	}
}
