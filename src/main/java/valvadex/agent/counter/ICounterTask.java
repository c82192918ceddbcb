package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/** One part of the counter loop: it adds its values to each interval's pack. */
public interface ICounterTask {
	void process(CounterPack1 pack);
}
