/*
 * Backend tracer for Couchbase calls that adds snapshot parameters on top of the platform
 * BackendTracer. Starting a trace makes this tracer the invocation's parameter callback and tags
 * the root component with an "Application Type" of Couchbase. When parameters are gathered, the
 * callback copies the "Actual Path" entry from the invocation data. The clamp stores that entry
 * when it swaps a node or bucket name for a default one, so the original metric name stays visible
 * in the trace.
 */
package com.ca.apm.agent.extension.couchbase.tracer;

import com.ca.apm.agent.extension.couchbase.util.CouchbaseConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Couchbase specific Backend Tracer class used to populate the Actual path
 *
 */
public class CouchbaseBackendTracer extends BackendTracer implements IInvocationDataParameterCallback {

	private IModuleFeedbackChannel log;

	public CouchbaseBackendTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probeIdentification,
			final Object invocationObject) {
		super(agent, parameters, probeIdentification, invocationObject);
		log = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		if (log.isTraceEnabled(CouchbaseConstants.MODULE)) {
			log.trace(CouchbaseConstants.MODULE, "ITracer_startTrace " + data);
		}
		super.ITracer_startTrace(tracerIndex, data);
		data.setParameterCallback(this);
		/** To add application type parameter in snapshot */
		getComponentTracer().addRootParameter("Application Type", "Couchbase");
	}

	@Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
		if (log.isTraceEnabled(CouchbaseConstants.MODULE)) {
			log.trace(CouchbaseConstants.MODULE, "ITracer_finishTrace " + data);
		}
		super.ITracer_finishTrace(tracerIndex, data);
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters(final InvocationData data, final Map parameters) {
		final String actualPath = (String) data.get("Actual Path");
		// Nothing is added when the metric name was not clamped, because no Actual Path was stored
		// for this invocation.
		if(null != actualPath) {
			parameters.put("Actual Path", actualPath);
		}
	}
}
