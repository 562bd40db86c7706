package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/**
 * Stand-in for the monitoring agent's backend tracer. Its parameters give the class of its name
 * formatter ({@code nameformatter}) and its metric name ({@code metricname}). Each start formats
 * the metric name for the call; each finish prints it with the trace's parameters.
 */
public class BackendTracer {

	private final INameFormatter formatter;

	private final String metricName;

	/** The current trace of each thread */
	private final ThreadLocal<ComponentTracer> traces = new ThreadLocal<ComponentTracer>();

	public BackendTracer(final IAgent agent, final AttributeListing parameters,
			final ProbeIdentification probeIdentification, final Object invocationObject) {
		metricName = parameters.get("metricname");
		try {
			formatter = (INameFormatter) Class.forName(parameters.get("nameformatter"))
					.getConstructor(IAgent.class).newInstance(agent);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("No name formatter: " + parameters, e);
		}
	}

	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		traces.set(new ComponentTracer(formatter.INameFormatter_format(metricName, data)));
	}

	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
		final ComponentTracer trace = getComponentTracer();
		final IInvocationDataParameterCallback callback = data.getParameterCallback();
		if (callback != null) {
			callback.IInvocationDataParameterCallback_addParameters(data, trace.getParameters());
		}
		System.out.println("[METRIC] " + trace.getMetricName() + " " + trace.getRootParameters() + " "
				+ trace.getParameters());
	}

	/** @return the trace that this thread started last */
	public ComponentTracer getComponentTracer() {
		return traces.get();
	}
}
