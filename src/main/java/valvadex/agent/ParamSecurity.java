package valvadex.agent;

import valvadex.util.HashUtil;

/** Names the key that masks transaction parameters: its hash goes with each transaction, 0 when none. */
public class ParamSecurity {
	public static int keyHash = HashUtil.hash(Configure.getInstance().param_security_key);
}
