package com.wily.introscope.agent.trace.hc2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the monitoring agent: the trace of one call, its metric name and its parameters.
 */
public class ComponentTracer {

	private final String metricName;

	private final Map<String, String> rootParameters = new LinkedHashMap<String, String>();

	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public ComponentTracer(final String metricName) {
		this.metricName = metricName;
	}

	public void addRootParameter(final String name, final String value) {
		rootParameters.put(name, value);
	}

	public String getMetricName() {
		return metricName;
	}

	public Map<String, String> getRootParameters() {
		return rootParameters;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
