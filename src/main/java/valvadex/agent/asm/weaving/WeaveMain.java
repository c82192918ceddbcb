package valvadex.agent.asm.weaving;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

/** The legacy weaving names that the agent's weaving setting loads. */
public class WeaveMain {
	public static StringLinkedSet loadedNames() {
		return Configure.getInstance().getStringSet("weaving", "", ",");
	}
}
