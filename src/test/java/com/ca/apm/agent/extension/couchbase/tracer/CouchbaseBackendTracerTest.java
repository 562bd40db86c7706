/*
 * Runs CouchbaseBackendTracer through one start and finish on the stub agent, with the node clamp
 * at 1. The stub BackendTracer builds the CouchbaseNameFormatter named in the parameters by
 * reflection and formats the metric name at start. At finish it hands the trace's parameters to
 * the call's parameter callback, if the call has one. The test then checks the ComponentTracer's
 * name, root parameters and parameters.
 */
package com.ca.apm.agent.extension.couchbase.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.couchbase.clamp.CouchbaseBucketAndNodeClampTest;
import com.ca.apm.agent.extension.couchbase.nameformatter.CouchbaseNameFormatter;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ComponentTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;

import org.junit.Test;

/**
 * Test of the parameters that the tracer adds to each trace.
 */
public class CouchbaseBackendTracerTest {

	/**
	 * A new tracer for each call; its component tracer is this thread's last trace, read after the
	 * finish has added the parameters.
	 */
	private static ComponentTracer trace(final Agent agent, final String metricName) {
		final AttributeListing parameters = new AttributeListing();
		parameters.put("nameformatter", CouchbaseNameFormatter.class.getName());
		parameters.put("metricname", metricName);
		final ProbeIdentification probe = new ProbeIdentification("com.couchbase.client.java.CouchbaseBucket", "get");
		final CouchbaseBackendTracer tracer = new CouchbaseBackendTracer(agent, parameters, probe, null);
		final InvocationData data = new InvocationData(new Object(), probe);
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
		return tracer.getComponentTracer();
	}

	@Test
	public void traceGetsApplicationTypeAndActualPathWhenClamped() throws Exception {
		final Agent agent = CouchbaseBucketAndNodeClampTest.startService(null, 1);
		// With node clamp 1, n1 is the first node seen and is admitted, so the trace gets no
		// parameters.
		final ComponentTracer admitted = trace(agent, "Couchbase on n1|b|{methodname}");
		assertEquals("Couchbase on n1|b|get", admitted.getMetricName());
		assertEquals(Collections.singletonMap("Application Type", "Couchbase"), admitted.getRootParameters());
		assertTrue(admitted.getParameters().isEmpty());

		// n2 is a second node over the clamp of 1, so its name gets default and the real name
		// arrives as the Actual Path parameter.
		final ComponentTracer clamped = trace(agent, "Couchbase on n2|b|{methodname}");
		assertEquals("Couchbase on default|b|get", clamped.getMetricName());
		assertEquals(Collections.singletonMap("Application Type", "Couchbase"), clamped.getRootParameters());
		assertEquals(Collections.singletonMap("Actual Path", "Couchbase on n2|b|get"), clamped.getParameters());
	}
}
