package com.wily.introscope.agent.trace;

/**
 * Stand-in for the monitoring agent's API: the class and method that a probe traces.
 */
public class ProbeIdentification {

	private final String className;

	private final String methodName;

	public ProbeIdentification(final String className, final String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public String getProbeClassName() {
		return className;
	}

	public String getProbeMethodName() {
		return methodName;
	}
}
