package valvadex.lang.step;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.lang.value.Value;

public class MessageStepX extends Step {
	public String title;
	public String desc;
	public Map<String, Value> attrs;

	public void setAttr(String key, Value value) {
		if (attrs == null)
			attrs = new LinkedHashMap<String, Value>();
		attrs.put(key, value);
	}
}
