package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogSinkPack extends AbstractPack {
	public long time;
	public String category;
	public Map<String, String> tags = new LinkedHashMap<String, String>();
	public String content;
}
