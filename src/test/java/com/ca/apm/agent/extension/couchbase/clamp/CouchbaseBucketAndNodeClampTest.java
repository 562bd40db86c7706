package com.ca.apm.agent.extension.couchbase.clamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.ConsoleFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	/** Changes a setting in the profile while the agent runs. */
	static void changeProfile(final Agent agent, final String name, final Integer value) {
		setProfile(name, value);
		agent.IAgent_getConfigurationManager().profileChanged();
	}

	private final InvocationData data = new InvocationData(null, null);

	private IModuleFeedbackChannel log;

	private String node(final String metric) {
		return CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation(metric, data, log);
	}

	private String bucket(final String metric) {
		return CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation(metric, data, log);
	}

	@Test
	public void startBringsProfileValueOrDefault() throws Exception {
		startService(3, null);
		assertEquals(3, CouchbaseBucketAndNodeClamp.getBucketClampValue());
		assertEquals(10, CouchbaseBucketAndNodeClamp.getNodeClampValue());
	}

	@Test
	public void changedSettingReachesClamp() throws Exception {
		changeProfile(startService(null, null), NODE_CLAMP, 4);
		assertEquals(4, CouchbaseBucketAndNodeClamp.getNodeClampValue());
		assertEquals(10, CouchbaseBucketAndNodeClamp.getBucketClampValue());
	}

	@Test
	public void nodeClampSendsNewNodesToDefault() throws Exception {
		final Agent agent = startService(null, 2);
		log = agent.IAgent_getModuleFeedback();
		assertEquals("n1|b|get", node("n1|b|get"));
		assertEquals("n2|b|get", node("n2|b|get"));
		assertNull(data.get("Actual Path"));
		assertEquals("n1|c|put", node("n1|c|put|x"));
		assertEquals("Couchbase on default|b|get", node("n3|b|get"));
		assertEquals("n3|b|get", data.get("Actual Path"));
		assertEquals("Couchbase on default", node("n4"));

		// Rejected nodes were not counted: a clamp one higher admits exactly one more node.
		changeProfile(agent, NODE_CLAMP, 3);
		assertEquals("n4", node("n4"));
		assertEquals("Couchbase on default|b|get", node("n5|b|get"));

		changeProfile(agent, NODE_CLAMP, -1);
		assertEquals("n5|b|get", node("n5|b|get"));
	}

	@Test
	public void bucketClampSendsNewBucketsOfNodeToDefault() throws Exception {
		final Agent agent = startService(2, null);
		log = agent.IAgent_getModuleFeedback();
		assertEquals("n1|b1|get", bucket("n1|b1|get"));
		assertEquals("n1|b2|get", bucket("n1|b2|get"));
		assertNull(data.get("Actual Path"));
		assertEquals("n1|b1|put", bucket("n1|b1|put"));
		assertEquals("n1|default|get", bucket("n1|b3|get"));
		assertEquals("n1|b3|get", data.get("Actual Path"));
		// Buckets are counted per node, with node names compared case-insensitively.
		assertEquals("N1|default|get", bucket("N1|b4|get"));
		assertEquals("n2|b3|get", bucket("n2|b3|get"));

		changeProfile(agent, BUCKET_CLAMP, -1);
		assertEquals("n1|b3|get", bucket("n1|b3|get"));
	}

	@Test
	public void bucketClampHoldsForTwoThreadsAtOnce() throws Exception {
		startService(2, null);
		final CountDownLatch bothWarned = new CountDownLatch(2);
		// Each warning waits up to a second for the other thread's, so both threads check at once.
		log = new ConsoleFeedbackChannel(false, false) {
			@Override
			public void warn(final String message) {
				bothWarned.countDown();
				try {
					bothWarned.await(1, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		bucket("n1|b1|get");
		final String[] other = new String[1];
		final Thread thread = new Thread(() -> other[0] = bucket("n1|b3|get"));
		thread.start();
		final String mine = bucket("n1|b2|get");
		thread.join();
		assertTrue(mine + " " + other[0], mine.contains("default") ^ other[0].contains("default"));
	}
}
