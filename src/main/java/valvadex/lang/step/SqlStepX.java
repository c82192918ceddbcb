package valvadex.lang.step;

public class SqlStepX extends Step {
	/** Hash of the connection URL. */
	public int dbc;
}
