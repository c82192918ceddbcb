package valvadex.lang.step;

/** A profile step; start_time is milliseconds from the transaction start. */
public abstract class Step {
	public int start_time;
}
