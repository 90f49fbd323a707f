package se.elnolia.cello.support.thread;

/**
 * Chains listeners: an event goes to both halves of the chain in turn.
 */
public class AWTEventMulticaster implements ActionListener {
	private final ActionListener a;
	private final ActionListener b;

	private AWTEventMulticaster(ActionListener a, ActionListener b) {
		this.a = a;
		this.b = b;
	}

	public void actionPerformed(ActionEvent e) {
		a.actionPerformed(e);
		b.actionPerformed(e);
	}

	public static ActionListener add(ActionListener a, ActionListener b) {
		if (a == null) {
			// A null half drops out, so a single listener is never wrapped.
			return b;
		}
		if (b == null) {
			return a;
		}
		return new AWTEventMulticaster(a, b);
	}

	/** @return the chain without the first link to the old listener */
	public static ActionListener remove(ActionListener l, ActionListener old) {
		if (l == old || l == null) {
			return null;
		}
		if (l instanceof AWTEventMulticaster) {
			AWTEventMulticaster m = (AWTEventMulticaster) l;
			ActionListener a = remove(m.a, old);
			// The listener was removed from a. b is kept untouched, so only the first link goes.
			if (a != m.a) {
				return add(a, m.b);
			}
			// The listener is not in a, so b is searched. A chain of x and y less x gives y.
			return add(m.a, remove(m.b, old));
		}
		return l;
	}
}
