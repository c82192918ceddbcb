package valvadex.lang.pack;

import java.util.List;

import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

public class ProfilePack extends AbstractPack {
	public long time;
	public TxRecord transaction;
	public List<Step> steps;
}
