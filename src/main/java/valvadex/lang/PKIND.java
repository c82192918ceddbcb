package valvadex.lang;

/** A caller's project code and object kind, used as a map key. */
public class PKIND {
	public final long pcode;
	public final int okind;

	public PKIND(long pcode, int okind) {
		this.pcode = pcode;
		this.okind = okind;
	}

	public boolean equals(Object o) {
		return o instanceof PKIND && ((PKIND) o).pcode == pcode && ((PKIND) o).okind == okind;
	}

	public int hashCode() {
		return (int) (pcode ^ (pcode >>> 32)) * 31 + okind;
	}
}
