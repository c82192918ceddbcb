package valvadex.agent.trace;

/** The arguments of a hooked call, handed to the tracer of that call. */
public class HookArgs {
}
