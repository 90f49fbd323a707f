package enea.ose.system;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the OSE Java signal API: the calling thread's own process, made on first use,
 * and the look-up of other processes by their thread's name.
 */
public final class ThisProcess {
	private static final Map<Thread, OseProcess> processes = new WeakHashMap<>();

	private ThisProcess() {
	}

	private static synchronized OseProcess of(Thread t) {
		return processes.computeIfAbsent(t, OseProcess::new);
	}

	/** @return the calling thread's process */
	public static OseProcess get() {
		return of(Thread.currentThread());
	}

	/** @return the process of a live thread with that name, or null */
	public static OseProcess hunt(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().equals(name)) {
				return of(t);
			}
		}
		return null;
	}

	/** Blocks until a signal whose number the registry holds is queued for this process. */
	public static InSignal receive(SignalRegistry registry) {
		return get().take(registry);
	}

	static Object make(Class<?> c) {
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(c.getName() + " has no public no-argument constructor", e);
		}
	}
}
