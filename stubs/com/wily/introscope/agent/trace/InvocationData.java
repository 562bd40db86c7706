package com.wily.introscope.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the monitoring agent's API: one traced call, with the object it was invoked on,
 * its probe, the values the tracers keep for it and the callback that adds its trace parameters.
 */
public class InvocationData {

	private final Object invocationObject;

	private final ProbeInformation probeInformation;

	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	private IInvocationDataParameterCallback parameterCallback;

	public InvocationData(final Object invocationObject, final ProbeIdentification probeIdentification) {
		this.invocationObject = invocationObject;
		this.probeInformation = new ProbeInformation(probeIdentification);
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public void put(final String key, final Object value) {
		values.put(key, value);
	}

	public Object get(final String key) {
		return values.get(key);
	}

	public IInvocationDataParameterCallback getParameterCallback() {
		return parameterCallback;
	}

	public void setParameterCallback(final IInvocationDataParameterCallback parameterCallback) {
		this.parameterCallback = parameterCallback;
	}
}
