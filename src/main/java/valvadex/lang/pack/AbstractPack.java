package valvadex.lang.pack;

/** Base of the packs sent to the collector; pcode and oid name the agent that sent them. */
public abstract class AbstractPack {
	public long pcode;
	public int oid;
}
