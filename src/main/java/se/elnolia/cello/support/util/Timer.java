package se.elnolia.cello.support.util;

/**
 * Timer class.
 * Warning not thread safe.	 
 */
public class Timer {
    public long time;
    /**
     * Start a new clock. No warning if a clock was already running.
     * 
     * @return time start in millisecond .
     */
    public long start() {
		
	// The native value is divided by 1000 to give milliseconds, so it is taken to be in
	// microseconds.
	time = _start();
	return time / 1000;
    }

    /**
     * Stop a clock. The returned value will be undefined if the clock was
     * not running.
     * 
     * @return time since last clock start in millisecond.
     */
    public long stop() {

    	// Measures from the last start(); when start() was never called, time is 0.
    	return _stop(time) / 1000;
    }

    private long _start() {
	return System.nanoTime() / 1000;
    }

    private long _stop(long timeStart) {
	return _start() - timeStart;
    }

}
