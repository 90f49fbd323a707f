package se.elnolia.cello.support.thread;

import java.util.EventObject;

/**
 * An event from an alarm: its command is Alarm.EXPIRED or Alarm.STOPPED.
 */
public class ActionEvent extends EventObject {
	private final String command;

	/** @param id the kind of event; alarms send 0 and tell the kinds apart by command */
	public ActionEvent(Object source, int id, String command) {
		// The id is not stored; listeners see only the source and the command.
		super(source);
		this.command = command;
	}

	public String getActionCommand() {
		return command;
	}
}
