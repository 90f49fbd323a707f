package se.elnolia.cello.support.debug.trace;

/**
 * One flag for each kind of trace; in an always-filter a set flag means the kind is filtered out.
 */
public class VariableFilter implements Cloneable {
	public boolean error;
	public boolean info;
	public boolean enter;
	public boolean ret;
	public boolean state;
	public boolean param;
	public boolean send_sig;
	public boolean rec_sig;
	/** Groups 1..9; index 0 is unused. */
	public boolean[] group = new boolean[10];

	/**
	 * A kind stays filtered only when both filters filter it.
	 */
	public VariableFilter and(VariableFilter other) {
		VariableFilter f = new VariableFilter();
		f.error = error && other.error;
		f.info = info && other.info;
		f.enter = enter && other.enter;
		f.ret = ret && other.ret;
		f.state = state && other.state;
		f.param = param && other.param;
		f.send_sig = send_sig && other.send_sig;
		f.rec_sig = rec_sig && other.rec_sig;
		for (int i = 0; i < group.length; i++) {
			f.group[i] = group[i] && other.group[i];
		}
		return f;
	}

	public Object clone() {
		try {
			VariableFilter f = (VariableFilter) super.clone();
			// super.clone shares the array, so copying it keeps the clone's groups separate.
			f.group = group.clone();
			return f;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
