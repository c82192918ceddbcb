package valvadex.agent;

import valvadex.util.HashUtil;

/** The agent's identity: OID is the hash of its object_name. */
public class SecurityMaster {
	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	public final int OID = HashUtil.hash(Configure.getInstance().object_name);
}
