package com.ca.apm.agent.extension.couchbase.clamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.ConsoleFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/**
 * Tests of the clamp service's start, of a setting changed while the agent runs, and of the
 * node and bucket clamps.
 */
public class CouchbaseBucketAndNodeClampTest {

	static final String BUCKET_CLAMP = "introscope.agent.couchbase.bucket.clamp";

	static final String NODE_CLAMP = "introscope.agent.couchbase.node.clamp";

	/**
	 * Clears the state the clamp keeps in static fields, sets or clears the two settings in the
	 * profile and starts the clamp service on a new agent, as the agent does at start-up.
	 *
	 * @param bucketClamp the bucket clamp's setting, null for none
	 * @param nodeClamp the node clamp's setting, null for none
	 * @return the agent
	 * @throws Exception if the service fails to start
	 */
	public static Agent startService(final Integer bucketClamp, final Integer nodeClamp) throws Exception {
		for (final String name : new String[] {"bucketNames", "nodeNames", "initialized"}) {
			final Field field = CouchbaseBucketAndNodeClamp.class.getDeclaredField(name);
			field.setAccessible(true);
			if (field.getType() == boolean.class) {
				field.setBoolean(null, false);
			} else {
				((Map<?, ?>) field.get(null)).clear();
			}
		}
		setProfile(BUCKET_CLAMP, bucketClamp);
		setProfile(NODE_CLAMP, nodeClamp);
		final Agent agent = new Agent(new ConsoleFeedbackChannel(true, false));
		new CouchbaseClampService().IAgentService_startService(agent, null);
		return agent;
	}

	static void setProfile(final String name, final Integer value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value.toString());
		}
	}

	@Test
	public void startBringsProfileValueOrDefault() throws Exception {
		startService(3, null);
		assertEquals(3, CouchbaseBucketAndNodeClamp.getBucketClampValue());
		assertEquals(10, CouchbaseBucketAndNodeClamp.getNodeClampValue());
	}

	@Test
	public void changedSettingReachesClamp() throws Exception {
		final Agent agent = startService(null, null);
		setProfile(NODE_CLAMP, 4);
		agent.IAgent_getConfigurationManager().profileChanged();
		assertEquals(4, CouchbaseBucketAndNodeClamp.getNodeClampValue());
		assertEquals(10, CouchbaseBucketAndNodeClamp.getBucketClampValue());
	}

	@Test
	public void nodeClampSendsNewNodesToDefault() throws Exception {
		final Agent agent = startService(null, 2);
		final IModuleFeedbackChannel log = agent.IAgent_getModuleFeedback();
		final InvocationData data = new InvocationData(null, null);
		assertEquals("n1|b|get", CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n1|b|get", data, log));
		assertEquals("n2|b|get", CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n2|b|get", data, log));
		assertNull(data.get("Actual Path"));
		assertEquals("n1|c|put", CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n1|c|put|x", data, log));
		assertEquals("Couchbase on default|b|get",
				CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n3|b|get", data, log));
		assertEquals("n3|b|get", data.get("Actual Path"));
		assertEquals("Couchbase on default", CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n4", data, log));

		// Rejected nodes were not counted: a clamp one higher admits exactly one more node.
		setProfile(NODE_CLAMP, 3);
		agent.IAgent_getConfigurationManager().profileChanged();
		assertEquals("n4", CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n4", data, log));
		assertEquals("Couchbase on default|b|get",
				CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n5|b|get", data, log));

		setProfile(NODE_CLAMP, -1);
		agent.IAgent_getConfigurationManager().profileChanged();
		assertEquals("n5|b|get", CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation("n5|b|get", data, log));
	}

	@Test
	public void bucketClampSendsNewBucketsOfNodeToDefault() throws Exception {
		final Agent agent = startService(2, null);
		final IModuleFeedbackChannel log = agent.IAgent_getModuleFeedback();
		final InvocationData data = new InvocationData(null, null);
		assertEquals("n1|b1|get", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("n1|b1|get", data, log));
		assertEquals("n1|b2|get", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("n1|b2|get", data, log));
		assertNull(data.get("Actual Path"));
		assertEquals("n1|b1|put", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("n1|b1|put", data, log));
		assertEquals("n1|default|get", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("n1|b3|get", data, log));
		assertEquals("n1|b3|get", data.get("Actual Path"));
		// Buckets are counted per node, with node names compared case-insensitively.
		assertEquals("N1|default|get", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("N1|b4|get", data, log));
		assertEquals("n2|b3|get", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("n2|b3|get", data, log));

		setProfile(BUCKET_CLAMP, -1);
		agent.IAgent_getConfigurationManager().profileChanged();
		assertEquals("n1|b3|get", CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation("n1|b3|get", data, log));
	}
}
