package se.elnolia.cello.support.thread;

import se.elnolia.cello.support.debug.MessageLog;
import se.elnolia.cello.support.util.Timer;

/*  Alarm:
 *  Class which allows a thread to stop for a specific time and then continue or 
 *	to stop until a specific event has occured.
 */
public class Alarm {
	private int delay;
	private Clock clock = null;
	private Notifier notifier;
	private boolean isStopped = false;
	private boolean isExpired = false;
	/**
	 * Largest value of the 32-bit native timer; used to measure an interval that wrapped past it
	 * back to zero.
	 */
	private static final long TIMER_MAX_VALUE = 4294967295L;
    /**
     * Shared by all alarms, so only the first clock sleep and wake-up in the process are logged at
     * info level, the rest at trace level.
     */
    private static int counter = 0;
    private static final int ALARMCLOCK_THREAD_CREATED = 1;
    private static final int ALARMCLOCK_THREAD_AWAKEN = 2;
    public static final Mode CONTINUOUS = new Mode();
    public static final Mode ONE_SHOT = new Mode();
    public static final Mode MULTI_SHOT = new Mode();
    private Mode type;
    private Timer timer = new Timer();
    
    // Preload the ActionEvent class
	static {
		try {
			Class.forName("se.elnolia.cello.support.thread.ActionEvent");
		} catch (Exception e) {
		}
	}

	/** Creates a new alarmclock for the delay in ms and the specified type
     */    
	public Alarm(int delay, Mode mode) {
		this.delay = delay;
		// A null mode falls back to CONTINUOUS, so type is never null.
		type = (mode == null) ? CONTINUOUS : mode;
	}
	
	public Alarm(int delay) {
		this(delay, CONTINUOUS);
	}

	/*
	 * Starts a new clock, interrupting a running one. An expired multi shot
	 * clock is restarted instead.
	 */
	public synchronized void start() {
		MessageLog.trace(9, getClass(),
				"Alarm.start enter (delay = " + delay + ")");
		// Marks the start time; the new clock reads the elapsed time from it and subtracts that
		// from its first sleep.
		timer.start();
		if (clock != null) {
			// An expired multi shot clock is still waiting for the next request, so it is woken
			// instead of being replaced.
			if (type == MULTI_SHOT && isExpired) {
				isExpired = false;
				clock.restart();
				return;
			} else {
				// The old clock sees, under the lock, that it is no longer the clock and exits rather
				// than treating the interrupt as an abnormal interruption.
				clock.interrupt();
			}
		}
		// One notifier serves all restarts; it is only created again after stop() or after a one
		// shot expiry has cleared it.
		if (notifier == null) {
			notifier = new Notifier();
			notifier.setDaemon(true);
			notifier.start();
		}
		clock = new Clock();
		clock.start();
		isStopped = false;
		isExpired = false;
		MessageLog.trace(9, getClass(), "Alarm.start return");
	}

	/*
	 * Stop removes all waits as isStopped is set to true
	 */
	public synchronized void stop() {
		// Set before notifyAll so waiters in await() and the notifier see the stopped state when
		// they wake.
		isStopped = true;

		if (clock != null) {
			clock.terminate();
			clock = null;
		}

		if (notifier != null) {
			notifier.terminate();
			notifier = null;
		}
		notifyAll();
	}

	public void finalize() {
		// A running clock thread holds a reference back to this alarm, so the alarm must be
		// stopped before it is discarded.
		if (clock != null)
			throw new Error("Alarm was not stopped before being destroyed");
	}

	/*
	 * Await(long timeout)
	 * 
	 * A continuous alarm always waits. Other alarms wait only if they are
	 * neither expired nor stopped.
	 * 
	 * Returns false if the alarm is stopped, otherwise true.
	 */
    public synchronized boolean await(long timeout) {
		// A continuous alarm always waits for the next period even after expiring; the other modes
		// return at once once expired or stopped.
		if (type == CONTINUOUS || !(isExpired || isStopped)) {
			try {
				this.wait(timeout);
			} catch (InterruptedException e) {
			}
		}
		if (isStopped) {
			return false;
		} else {
			return true;
		}
	}

	public boolean await() {
		return await(FOREVER);
	}

	public synchronized void addActionListener(ActionListener listener) {
		observers = AWTEventMulticaster.add(observers, listener);
	}

	public synchronized void removeActionListener(ActionListener listener) {
		observers = AWTEventMulticaster.remove(observers, listener);
	}
   
    public static class Mode {
        private Mode () {}
    }

    /** Common alarm clock implementation */
	private final class Clock extends Thread {
		private boolean isStarted = false;
		private boolean isAbnormalInterruption = false;

		Clock() {
			super("Osa_AlarmClock_thread");
			// Runs at the highest priority the group allows so that wake-ups are not held back by
			// other threads.
			setPriority(getThreadGroup().getMaxPriority());
		}

		/** Entry point for the thread */
		public void run() {
			long start = 0;
			long stop = 0;
			long sleep = 0;
			long sleepAbnormal = 0;
			long sum = 0;

			// Lets terminate(), which waits on this flag, interrupt only after run() has begun.
			synchronized (this) {
				isStarted = true;
				notify();
			}
			// Time elapsed since the alarm was started.
			stop = timer.stop();

			for (;;) {
				if (isInterrupted())
					break;

				try {
					if (type == Alarm.CONTINUOUS) {

						start = timer.start(); // getting start time.

					}
					// The counter is static and is changed without a lock; it only picks the log
					// level.
					if (Alarm.counter == 0) {
						MessageLog.info(getClass(), "Clock.sleep(" + delay
								+ " - " + stop + ")");
						Alarm.counter = ALARMCLOCK_THREAD_CREATED;
					} else {
						MessageLog.trace(9, getClass(), "Clock.sleep(" + delay
								+ " - " + stop + ")");
					}
					if (type == Alarm.ONE_SHOT) {
						timer.start();
					}
					// After an abnormal interrupt in one shot mode only the remaining part of the
					// delay is slept.
					if (isAbnormalInterruption) {// Sleep the rest of the delay
						sleep(sleepAbnormal);
					} else {
						sleep(delay - stop);
					}
					if (Alarm.counter == ALARMCLOCK_THREAD_CREATED) {
						MessageLog.info(getClass(), "Clock.sleep done");
						Alarm.counter = ALARMCLOCK_THREAD_AWAKEN;
					} else {
						MessageLog.trace(9, getClass(), "Clock.sleep done");
					}
					synchronized (Alarm.this) {
						// A clock that was interrupted while it was waking must not mark the alarm
						// expired.
						if (!isInterrupted()) {
							isExpired = true;
							Alarm.this.notifyAll();
						}
					}
					if (type == Alarm.MULTI_SHOT) {
						synchronized (this) {
							// Wait for next one shot request; a start() that came before this wait
							// has already cleared isExpired, so its restart is not lost.
							while (isExpired) wait();
						}
						stop = timer.stop();
						continue;
					} else if (type == Alarm.ONE_SHOT) {
						synchronized (Alarm.this) {
							// A start() that came meanwhile may already have put a new clock in
							// place, which must not be cleared.
							if (clock == this) {
								// Kill the current clock
								clock = null;
							}
						}
						break;
					} else if (type == Alarm.CONTINUOUS) { // Compute the drift
						// for the next period,
						// allowing for timer
						// wrap-around.
						long time = timer.start();

						// The timer wrapped around; start and time are in milliseconds, the maximum in
						// the native microseconds. Example with start 4294960 and time 5:
						// 4294967 - 4294960 + 5 + 1 = 13.
						if (time < start) {
							sum = TIMER_MAX_VALUE / 1000 - start + time + 1;
						} else {
							sum = time - start;
						}
						// Overrun beyond the requested sleep, which shortens the next period; it
						// is folded into one delay so the sleep stays positive.
						stop = sum - (delay - stop);

						if (stop > delay) {
							stop = stop % delay;
						}
					}
				} catch (InterruptedException e) {
					// Interrupted by start, stop or an abnormal interruption. The lock waits for
					// start() to put its new clock in place, so a replaced clock knows itself.

					synchronized (Alarm.this) {
						if (isStopped || isExpired || clock != this) {
							break;
						}
					}
					if (type == Alarm.ONE_SHOT) {
						isAbnormalInterruption = true;
						long elapsed = timer.stop();
						MessageLog.info(getClass(),
								"Abnormal interruped exception occured "
										+ "after delay(ms):" + elapsed);
						// Builds up the time already slept over repeated abnormal interrupts.
						sum = elapsed + sum;
						sleepAbnormal = delay - sum;
						continue;
					}
					MessageLog.info(getClass(),
							"Abnormal interruped exception occured");
					break;
				}
			}
		}

		synchronized public void terminate() {
			// Interrupting before run() starts would be missed, so wait for the started signal
			// first.
			if (!isStarted) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			interrupt();
		}

		/** Signals the next one shot period */
		synchronized public void restart() {
			notify();
		}
	};

	/**
	 * ALARMCLOCK.NOTIFIER.run()
	 * This thread waits until we are expired or stopped.
	 */
	private final class Notifier extends Thread {
		private boolean isStarted = false;

		public Notifier() {
			super("Osa_AlarmNotifier_thread");
			setPriority(getThreadGroup().getMaxPriority());
		}

		/** Entry point for the thread */
		public void run() {
			// A local flag, not the one on the alarm, which is read separately below.
			boolean isStopped = false;

			synchronized (this) {
				isStarted = true;
				notify();
			}

			while (!isStopped) {
				synchronized (Alarm.this) {
					try {
						Alarm.this.wait();
						// A one shot alarm uses its notifier only once, so the next start()
						// creates a new one.
						if (type == ONE_SHOT && notifier == this)
							notifier = null;
						if (Alarm.this.isStopped) {
							isStopped = true;
						}

					} catch (InterruptedException e) {
						// Interrupted by terminate()
						isStopped = true;
					}
				}
				// The observers field is copied to a local variable and the
				// listeners are called without holding the Alarm lock.

				ActionListener observers = Alarm.this.observers;
				String event = isStopped ? STOPPED : EXPIRED;
				if (observers != null) {
					observers.actionPerformed(new ActionEvent(this, 0, event));
				}
				// A one shot alarm sends one event and then its notifier exits.
				if (type == ONE_SHOT)
					break;
			}
		}

		/** Indicates that this thread is stopping */
		synchronized public void terminate() {
			if (!isStarted) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			interrupt();
		}
	};

	public static final String STOPPED = "stopped";
	public static final String EXPIRED = "expired";

	private ActionListener observers = null;
	public static final long FOREVER = Long.MAX_VALUE;
}
