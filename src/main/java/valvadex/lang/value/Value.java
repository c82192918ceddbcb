package valvadex.lang.value;

public abstract class Value {
}
