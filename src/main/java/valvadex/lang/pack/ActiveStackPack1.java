package valvadex.lang.pack;

public class ActiveStackPack1 extends AbstractPack {
	public long time;
	public long activeStackId;
	public long txid;
	public int service;
	public int[] callstack;
	public int callstack_hash;
}
