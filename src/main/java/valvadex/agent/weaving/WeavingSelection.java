/*
 * Filters modules at load time against the set of legacy weaving names already loaded, using each
 * module's descriptor tokens.
 */
package valvadex.agent.weaving;

import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.util.StringLinkedSet;

/** Excludes modules whose legacy tokens name an already loaded legacy weaving. */
final class WeavingSelection {

	private final StringLinkedSet legacyLoaded;

	WeavingSelection(StringLinkedSet legacyLoaded) {
		this.legacyLoaded = legacyLoaded;
	}

	static WeavingSelection atBoot() {
		return new WeavingSelection(WeaveMain.loadedNames());
	}

	/** Reason naming the first loaded legacy weaving, or null when the module is selected. */
	String excluded(WeavingModule module) {
		// For example tokens [a, b] with b loaded return "weaving=b weaves the same library";
		// token order decides which name is reported.
		for (String name : module.descriptor().legacy()) {
			if (legacyLoaded.contains(name))
				return "weaving=" + name + " weaves the same library";
		}
		return null;
	}

}
