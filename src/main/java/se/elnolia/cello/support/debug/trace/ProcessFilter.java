package se.elnolia.cello.support.debug.trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The trace masks of one thread, one for each package. Bit n of a mask enables the kind of trace
 * with trace id n: 1 error, 2 enter, 3 return, 4 info, 5..13 group 1..9, 14 state, 17 rec_sig,
 * 18 send_sig, 19 param. A class takes the mask of its longest matching package, else the
 * default, which enables error and info.
 */
class ProcessFilter {
	/**
	 * 18 = 2 + 16, that is bits 1 and 4: error and info.
	 */
	static final long DEFAULT_MASK = 18;

	private final HashMap masks = new HashMap();

	long getFilterMask(String name) {
		String best = null;
		for (Iterator i = masks.keySet().iterator(); i.hasNext();) {
			String p = (String) i.next();
			// A package matches the name itself or a dotted prefix, so "a.b" matches "a.b.C" but
			// not "a.bc.D". The longest match wins.
			if ((name.equals(p) || name.startsWith(p + "."))
					&& (best == null || p.length() > best.length())) {
				best = p;
			}
		}
		// No mask set, or none matching, gives the default.
		return best == null ? DEFAULT_MASK : ((Long) masks.get(best)).longValue();
	}

	/** @return true when the mask does not enable the kind with this trace id */
	private static boolean off(long mask, int id) {
		return (mask & (1L << id)) == 0;
	}

	private boolean filter(int id, String className) {
		return off(getFilterMask(className), id);
	}

	boolean filterError(String className) {
		return filter(1, className);
	}

	boolean filterEnter(String className) {
		return filter(2, className);
	}

	boolean filterReturn(String className) {
		return filter(3, className);
	}

	boolean filterInfo(String className) {
		return filter(4, className);
	}

	boolean filterGroup(int level, String className) {
		// Level 1 is id 5 and level 9 is id 13.
		return filter(4 + level, className);
	}

	boolean filterState(String className) {
		return filter(14, className);
	}

	boolean filterRecSig(String className) {
		return filter(17, className);
	}

	boolean filterSendSig(String className) {
		return filter(18, className);
	}

	boolean filterParam(String className) {
		return filter(19, className);
	}

	/**
	 * Sets the mask of the item's package. The ring buffer picks where the node keeps the trace;
	 * here all trace goes to standard error.
	 */
	void modifyFilter(String item, long mask, int ringBuffer) {
		// A second call for the same package replaces its mask. The thread part of the item is not
		// used here, and a malformed item throws IllegalArgumentException.
		masks.put(new TraceItem(item).getPackageName(), new Long(mask));
	}

	/** A kind is always filtered when no mask of this thread enables it. */
	VariableFilter getAlwaysFilter() {
		// Starting from the default keeps error and info out of the always-filter. A kind counts
		// as off only if no mask, the default included, has its bit.
		long any = DEFAULT_MASK;
		for (Iterator i = masks.values().iterator(); i.hasNext();) {
			any |= ((Long) i.next()).longValue();
		}
		VariableFilter f = new VariableFilter();
		f.error = off(any, 1);
		f.enter = off(any, 2);
		f.ret = off(any, 3);
		f.info = off(any, 4);
		for (int level = 1; level < 10; level++) {
			f.group[level] = off(any, 4 + level);
		}
		f.state = off(any, 14);
		f.rec_sig = off(any, 17);
		f.send_sig = off(any, 18);
		f.param = off(any, 19);
		return f;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("default: " + DEFAULT_MASK);
		for (Iterator i = masks.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			sb.append("\n").append(e.getKey()).append(": ").append(e.getValue());
		}
		return sb.toString();
	}
}
