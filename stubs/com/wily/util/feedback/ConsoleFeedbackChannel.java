package com.wily.util.feedback;

/**
 * Stand-in for the monitoring agent's log: writes each message with its level and module to the
 * console.
 */
public class ConsoleFeedbackChannel implements IModuleFeedbackChannel {

	private final boolean debug;

	private final boolean trace;

	public ConsoleFeedbackChannel(final boolean debug, final boolean trace) {
		this.debug = debug;
		this.trace = trace;
	}

	@Override
	public boolean isDebugEnabled(final String module) {
		return debug;
	}

	@Override
	public void debug(final String module, final String message) {
		System.out.println("[DEBUG] [" + module + "] " + message);
	}

	@Override
	public boolean isTraceEnabled(final String module) {
		return trace;
	}

	@Override
	public void trace(final String module, final String message) {
		System.out.println("[TRACE] [" + module + "] " + message);
	}

	@Override
	public void warn(final String message) {
		System.out.println("[WARN] " + message);
	}

	@Override
	public void error(final String module, final String message, final Throwable throwable) {
		System.out.println("[ERROR] [" + module + "] " + message + ": " + throwable);
	}
}
