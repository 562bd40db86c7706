/*
 * Tests CouchbaseNameFormatter on an in-process CouchbaseMock cluster with the buckets "beer" and
 * "travel", opened through the real client and shared by the class's tests. Each test first calls
 * CouchbaseBucketAndNodeClampTest.startService, which clears the clamps' static state and sets the
 * clamp settings, so the results don't depend on the order of the tests. Each check formats a
 * pattern against an InvocationData that names the invoked object, and looks at the name and at
 * any "Actual Path" the formatter keeps.
 */
package com.ca.apm.agent.extension.couchbase.nameformatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.couchbase.clamp.CouchbaseBucketAndNodeClampTest;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.mock.CouchbaseMock;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.ConsoleFeedbackChannel;

import example.CouchbaseExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the metric names of real buckets of an in-process cluster.
 */
public class CouchbaseNameFormatterTest {

	/**
	 * The node part is filled from the invoked bucket's host and port, then the bucket name, then
	 * the probe's method.
	 */
	private static final String METRIC = "Couchbase on {hostname}:{port}|{bucketname}|{methodname}";

	private static CouchbaseMock mock;

	private static Cluster cluster;

	@BeforeClass
	public static void startCluster() throws Exception {
		// Two buckets on one node, so that a bucket clamp of 1 admits the first one formatted and
		// sends the other to default.
		mock = CouchbaseExample.startCluster("beer", "travel");
		cluster = CouchbaseExample.connect(mock);
	}

	@AfterClass
	public static void stopCluster() {
		cluster.disconnect();
		mock.stop();
	}

	/**
	 * The invoked object is where the formatter finds the node and bucket; the probe gives the
	 * method name.
	 */
	private static InvocationData call(final Object invoked, final String method) {
		return new InvocationData(invoked, new ProbeIdentification("com.couchbase.client.java.CouchbaseBucket", method));
	}

	@Test
	public void formatsNodeBucketAndMethodOfRealBucket() throws Exception {
		final CouchbaseNameFormatter formatter = new CouchbaseNameFormatter(
				CouchbaseBucketAndNodeClampTest.startService(1, 1));
		// No invoked object: Unknown names, and no node or bucket counted by the clamps.
		final InvocationData unknown = call(null, "get");
		// With no invoked object even the method comes out Unknown, although the probe names
		// "get".
		assertEquals("Couchbase on Unknown|Unknown|Unknown", formatter.INameFormatter_format(METRIC, unknown));
		assertEquals("Couchbase on Unknown", formatter.INameFormatter_format("Couchbase on {hostname}", unknown));
		assertNull(unknown.get("Actual Path"));

		// A call through each bucket first, so that its node is connected.
		final Bucket beer = cluster.openBucket("beer");
		final Bucket travel = cluster.openBucket("travel");
		beer.get("connected");
		travel.get("connected");
		// The port is the bootstrap HTTP port that connect set to the mock's HTTP port.
		final String node = "Couchbase on localhost:" + beer.environment().bootstrapHttpDirectPort();
		assertEquals(node + "|beer|upsert", formatter.INameFormatter_format(METRIC, call(beer, "upsert")));
		final InvocationData clamped = call(travel, "get");
		// With the bucket clamp at 1, travel is a second bucket on the same node, so it is named
		// default and its real path is kept.
		assertEquals(node + "|default|get", formatter.INameFormatter_format(METRIC, clamped));
		assertEquals(node + "|travel|get", clamped.get("Actual Path"));
	}

	@Test
	public void logsErrorAndLeavesUnknownForObjectThatIsNoBucket() throws Exception {
		final List<String> errors = new ArrayList<String>();
		// Only its reset of the clamps is used: the formatter gets its own agent, whose error
		// channel records messages.
		CouchbaseBucketAndNodeClampTest.startService(null, null);
		final CouchbaseNameFormatter formatter = new CouchbaseNameFormatter(new Agent(new ConsoleFeedbackChannel(false, false) {
			@Override
			public void error(final String module, final String message, final Throwable throwable) {
				errors.add(message);
			}
		}));
		// A string isn't a bucket, so host, port and bucket stay Unknown while the method still
		// comes from the probe.
		assertEquals("Couchbase on Unknown:Unknown|Unknown|get",
				formatter.INameFormatter_format(METRIC, call("not a bucket", "get")));
		assertEquals(2, errors.size());
	}
}
