package valvadex.util;

public class AnsiPrint {
	public static String red(String s) {
		return "\033[31m" + s + "\033[0m";
	}
}
