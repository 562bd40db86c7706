package com.wily.util.feedback;

/**
 * Stand-in for the monitoring agent's API: the log of a module.
 */
public interface IModuleFeedbackChannel {

	boolean isDebugEnabled(String module);

	void debug(String module, String message);

	boolean isTraceEnabled(String module);

	void trace(String module, String message);

	void warn(String message);

	void error(String module, String message, Throwable throwable);
}
