package com.wily.introscope.agent.trace;

/**
 * Stand-in for the monitoring agent's API: turns a tracer's metric name into the name of a call's
 * metric.
 */
public interface INameFormatter {

	String INameFormatter_format(String name, InvocationData data);
}
