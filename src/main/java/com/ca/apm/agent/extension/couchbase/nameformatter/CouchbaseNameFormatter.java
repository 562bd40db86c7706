package com.ca.apm.agent.extension.couchbase.nameformatter;

import com.ca.apm.agent.extension.couchbase.clamp.CouchbaseBucketAndNodeClamp;
import com.ca.apm.agent.extension.couchbase.util.CouchbaseConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used for name formatting based on node, bucket and method names
 *
 */
public class CouchbaseNameFormatter implements INameFormatter {

	/** To Log */
	private IModuleFeedbackChannel log;

	/**
	 * Constructor needs the agent to be passed
	 * @param agent agent providing the feedback channel
	 */
    public CouchbaseNameFormatter(final IAgent agent) {
    	log = agent.IAgent_getModuleFeedback();
    }

	@Override
	public String INameFormatter_format(final String name, final InvocationData data) {
		final Object bucket = data.getInvocationObject();

		String strBucketName = "Unknown";
		// Without an invocation object nothing can be resolved, so Unknown names of the same shape
		// are returned and both clamps are skipped.
		if(bucket == null) {
			return name.split("\\|").length > 1 ? "Couchbase on Unknown|Unknown|Unknown"
					: 
					"Couchbase on Unknown";
		}
		
		String metricName = replaceHostAndPortPlaceHolder(name, bucket);

		if(metricName.contains("{methodname}")) {
			metricName = metricName.replace("{methodname}", data.getProbeInformation().getProbeIdentification().getProbeMethodName());
		}
		// If reflection fails, the error is logged and "Unknown" stays as the bucket name.
		if(metricName.contains("{bucketname}")) {
			try {
				final Object bucketName = ReflectionUtils.invokeMethodOnObject(bucket, "name", true, log);
				checkNotNull(bucketName, "Bucket");
				strBucketName = bucketName.toString();
			} catch (Exception e) {
				log.error(CouchbaseConstants.MODULE, e.getMessage(), e);
			}
			metricName = metricName.replace("{bucketname}", strBucketName);
		}
		/** Node specific clamp validation and updating metric name*/
		metricName = CouchbaseBucketAndNodeClamp.buildNodeMetricClampValidation(metricName, data, log);
		
		/** Bucket specific clamp validation and updating metric name, only for names with bucket and method parts */
		if(metricName.split("\\|").length > 1) {
			// The node clamp runs first, so a rejected node's buckets are counted under "Couchbase
			// on default". The name must have three parts here.
			metricName = CouchbaseBucketAndNodeClamp.buildBucketMetricClampValidation(metricName, data, log);
		}
		
		return metricName;
	}

	/**
	 * Replacing host and port placeholder with values in the metric name
	 *
	 * @param metricName metric name containing host and port placeholder
	 * @param bucket Bucket object instance
	 * @return metric name containing true values of host and port
	 */
	private String replaceHostAndPortPlaceHolder(final String metricName, final Object bucket) {
		// These stay "Unknown" if reflection fails. A port found before a failure is kept.
		String address = "Unknown";
		String portNumber = "Unknown";

		// {port} is replaced only when {hostname} is present.
		if(!metricName.contains("{hostname}")) {
			return metricName;
		} 
		try {
			final Object bucketClusterFacade = ReflectionUtils.invokeMethodOnObject(bucket, "core", true, log);
			checkNotNull(bucketClusterFacade, "BucketClusterFacade");

			/**
			 * Get the instance of RequestHandler class using the bucketClusterFacade object. The requestHandler object
			 * contains list of Node objects, that can be used to retrieve Host and Port.
			 */
			final Object requestHandler = ReflectionUtils.getFieldValueOfObject(bucketClusterFacade.getClass(), bucketClusterFacade, "requestHandler");
			checkNotNull(requestHandler, "RequestHandler");

			/**
			 * Get the Node instances from requestHandler object.
			 */
			@SuppressWarnings("unchecked")
			final CopyOnWriteArrayList<Object> nodes = (CopyOnWriteArrayList<Object>) ReflectionUtils.getFieldValueOfObject(requestHandler.getClass(), requestHandler, "nodes");
			checkNotNull(nodes, "Nodes");

			// The port is read from every node visited. The loop stops at the first CONNECTED
			// node, so with no connected node the port comes from the last node and the host stays
			// Unknown.
			for (final Object node : nodes) {

				// Noting down value of CurrentState
				final Object currentState = ReflectionUtils.invokeMethodOnObject(node, "state", true, log);
				checkNotNull(currentState, "CurrentState");

				final String stateName = (String) ReflectionUtils.invokeMethodOnObject(currentState, "name", true, log);
				/** Noting down port number from the node's environment settings */
				final Object nodeEnv = ReflectionUtils.getFieldValueOfObject(node.getClass(), node, "environment");
				checkNotNull(nodeEnv, "Core Environment in node");

				// The environment's toString is parsed as comma-separated key=value entries.
				// split("=")[1] takes the text between the first and second '='.
				final String[] envs = nodeEnv.toString().split(",");
				for (final String envValue : envs) {
					if (envValue.contains("bootstrapHttpDirectPort")) {
						portNumber = envValue.split("=")[1];
						break;
					}
				}
				/** Break as soon as we get first node with state connected */
				if ("CONNECTED".equalsIgnoreCase(stateName)) {
					final Object hostname = ReflectionUtils.invokeMethodOnObject(node, "hostname", true, log);
					checkNotNull(hostname, "Hostname");

					// hostname() may return a String or an object that exposes address().
					if (hostname instanceof String) {
						address = (String) hostname;
					} else {
						address = (String) ReflectionUtils.invokeMethodOnObject(hostname, "address", true, log);
						checkNotNull(address, "Address");
					}
					break;
				}
			}

		} catch (Exception e) {
			log.error(CouchbaseConstants.MODULE, e.getMessage(), e);
		}
		
		return metricName.replace("{hostname}", address)
			.replace("{port}", portNumber);
	}

	/**
	 * checks if the field value of object is null
	 *
	 * @param obj field value of object
	 * @param objectType type of the object
	 * @throws Exception if the object is null
	 */
	private void checkNotNull(Object obj, String objectType) throws Exception {
		// Throwing here aborts the caller's try block, and the caller logs the error and falls
		// back to the defaults.
		if(obj == null) {
			throw new Exception("Reflection Object:" + objectType + " is Null");
		}
	}
}
