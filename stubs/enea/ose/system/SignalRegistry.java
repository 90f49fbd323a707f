package enea.ose.system;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OSE Java signal API: the signal classes a receive call accepts, by number.
 */
public class SignalRegistry {
	private final Map<Integer, Class<?>> classes = new HashMap<>();

	public void add(Class<?> signalClass) {
		classes.put(((Signal) ThisProcess.make(signalClass)).getSigNo(), signalClass);
	}

	Class<?> classFor(int sigNo) {
		return classes.get(sigNo);
	}
}
