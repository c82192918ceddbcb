package valvadex.agent.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.Step;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

public class DataProfileAgent {
	/** Sends the profile with the context's steps and extra fields, unless the transaction was rejected. */
	public static void sendChildProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		if (rejected)
			return;
		profile.steps = new ArrayList<Step>(ctx.profile);
		if (profile.transaction.fields == null)
			profile.transaction.fields = new LinkedHashMap<String, Value>();
		for (Map.Entry<String, String> e : ctx.extraFields().entrySet())
			profile.transaction.fields.put(e.getKey(), new TextValue(e.getValue()));
		DataPackSender.send(profile, true);
	}
}
