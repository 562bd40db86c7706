package example;

import com.ca.apm.agent.extension.couchbase.clamp.CouchbaseClampService;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.env.DefaultCouchbaseEnvironment;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.util.feedback.ConsoleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example, beside the agent's stand-in: does the agent's part, and no more, so that the extension
 * can be started here. On an in-process Couchbase cluster (CouchbaseMock) it opens a few buckets
 * with the real client, starts the clamp service, creates the tracers that couchbase.pbd names,
 * traces real calls of each bucket, then raises the bucket clamp by one, as an edit of the agent
 * profile would, and traces the calls again.
 */
public final class CouchbaseExample {

	private static final String BUCKET_CLAMP = "introscope.agent.couchbase.bucket.clamp";

	private CouchbaseExample() {
	}

	public static void main(final String[] args) throws Exception {
		final String[] bucketNames = {"beer", "travel", "users"};
		final CouchbaseMock mock = startCluster(bucketNames);
		final Cluster cluster = connect(mock);
		try {
			final List<Bucket> buckets = new ArrayList<Bucket>();
			for (final String name : bucketNames) {
				buckets.add(cluster.openBucket(name));
			}
			// An untraced call through each bucket first, so that the node is connected.
			for (final Bucket bucket : buckets) {
				bucket.get("example");
			}
			final Agent agent = new Agent(new ConsoleFeedbackChannel(true, false));
			new CouchbaseClampService().IAgentService_startService(agent, Collections.emptyMap());
			final Map<String, BackendTracer> tracers = readDirectives(agent);
			traceCalls(buckets, tracers);
			System.setProperty(BUCKET_CLAMP, String.valueOf(Integer.getInteger(BUCKET_CLAMP, 10) + 1));
			agent.IAgent_getConfigurationManager().profileChanged();
			traceCalls(buckets, tracers);
		} finally {
			cluster.disconnect();
			mock.stop();
		}
	}

	/**
	 * @param bucketNames the buckets of the cluster
	 * @return a started one-node cluster on loopback
	 * @throws Exception if it fails to start
	 */
	public static CouchbaseMock startCluster(final String... bucketNames) throws Exception {
		final List<BucketConfiguration> configurations = new ArrayList<BucketConfiguration>();
		for (final String name : bucketNames) {
			final BucketConfiguration configuration = new BucketConfiguration();
			configuration.name = name;
			configuration.numNodes = 1;
			configuration.numReplicas = 0;
			configuration.password = "";
			configurations.add(configuration);
		}
		final CouchbaseMock mock = new CouchbaseMock(0, configurations);
		mock.start();
		mock.waitForStartup();
		return mock;
	}

	/**
	 * @param mock the cluster
	 * @return the real client's connection to it
	 */
	public static Cluster connect(final CouchbaseMock mock) {
		return CouchbaseCluster.create(DefaultCouchbaseEnvironment.builder()
				.bootstrapHttpDirectPort(mock.getHttpPort()).bootstrapCarrierEnabled(false).build(), "127.0.0.1");
	}

	/**
	 * Reads couchbase.pbd from the classpath, as the agent reads its directives (all flags are on
	 * here), and creates a tracer for each traced method.
	 */
	private static Map<String, BackendTracer> readDirectives(final IAgent agent) throws Exception {
		/* The class of each flag and of each tracer */
		final Map<String, String> classes = new HashMap<String, String>();
		final Map<String, AttributeListing> tracerParameters = new HashMap<String, AttributeListing>();
		final Map<String, BackendTracer> tracers = new LinkedHashMap<String, BackendTracer>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				CouchbaseExample.class.getResourceAsStream("/couchbase.pbd"), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				final String[] words = line.split("\\s+", 5);
				if ("IdentifyClassAs:".equals(words[0])) {
					classes.put(words[2], words[1]);
				} else if ("SetTracerClassMapping:".equals(words[0])) {
					classes.put(words[1], words[2]);
					tracerParameters.put(words[1], new AttributeListing());
				} else if ("SetTracerParameter:".equals(words[0])) {
					tracerParameters.get(words[1]).put(words[2], words[3]);
				} else if ("TraceOneMethodWithParametersIfFlagged:".equals(words[0])) {
					final AttributeListing parameters = new AttributeListing();
					parameters.putAll(tracerParameters.get(words[3]));
					parameters.put("metricname", words[4].replace("\"", ""));
					tracers.put(words[2], (BackendTracer) Class.forName(classes.get(words[3]))
							.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
							.newInstance(agent, parameters, new ProbeIdentification(classes.get(words[1]), words[2]), null));
				}
			}
		}
		return tracers;
	}

	/** Calls each traced method on each bucket between its tracer's start and finish. */
	private static void traceCalls(final List<Bucket> buckets, final Map<String, BackendTracer> tracers) {
		for (final Bucket bucket : buckets) {
			for (final Map.Entry<String, BackendTracer> tracer : tracers.entrySet()) {
				final InvocationData data = new InvocationData(bucket,
						new ProbeIdentification(bucket.getClass().getName(), tracer.getKey()));
				tracer.getValue().ITracer_startTrace(0, data);
				try {
					call(bucket, tracer.getKey());
				} finally {
					tracer.getValue().ITracer_finishTrace(0, data);
				}
			}
		}
	}
	private static void call(final Bucket bucket, final String method) {
		final JsonDocument document = JsonDocument.create("example", JsonObject.create().put("method", method));
		if ("get".equals(method)) {
			bucket.get(document.id());
		} else if ("insert".equals(method)) {
			bucket.insert(document);
		} else if ("upsert".equals(method)) {
			bucket.upsert(document);
		} else if ("replace".equals(method)) {
			bucket.replace(document);
		} else {
			bucket.remove(document);
		}
	}
}
