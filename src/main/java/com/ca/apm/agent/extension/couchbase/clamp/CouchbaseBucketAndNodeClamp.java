package com.ca.apm.agent.extension.couchbase.clamp;

import com.ca.apm.agent.extension.couchbase.util.CouchbaseConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/*
 * Class responsible for implementing clamping of bucket, node metric values
 */
public class CouchbaseBucketAndNodeClamp {

	/** Bucket metrics clamp value which is configured through introscope.agent.couchbase.bucket.clamp configuration property */
	private static int bucketClampValue;
	
	/** Node metrics clamp value which is configured through introscope.agent.couchbase.node.clamp configuration property */
	private static int nodeClampValue;
	
	/** Map which maintains all the bucket names */
    private static final ConcurrentMap<String, String> bucketNames = new ConcurrentHashMap<String, String>();
    
    /** Map which maintains all the node names */
    private static final ConcurrentMap<String, String> nodeNames = new ConcurrentHashMap<String, String>();
    
    /** IGuaranteedCounter which counts nodes */
    private static IGuaranteedCounter fNodeCounter;
    
    /** To hold the Agent information */
	private static IAgent fAgent;
	
	/** check if node and bucket metric clamp is intialized*/
	private static boolean initialized = false;
	
    /** Disabling constructor as this is a utility class */
    private CouchbaseBucketAndNodeClamp() {
    }

    public static int getBucketClampValue() {
		return bucketClampValue;
	}

	public static void setBucketClampValue(final int bucketClampValue) {
		CouchbaseBucketAndNodeClamp.bucketClampValue = bucketClampValue;
		// fAgent is dereferenced here, so this setter must not run before init has stored an
		// agent. initialize sets fAgent before it registers the properties that call this.
		if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(CouchbaseConstants.MODULE)) {
			fAgent.IAgent_getModuleFeedback().debug(CouchbaseConstants.MODULE, "Couchbase bucket metric clamp value set at: "+bucketClampValue);
		}
	}

	public static int getNodeClampValue() {
		return nodeClampValue;
	}

	/**
	 * Like the bucket setter, this needs fAgent set by init first.
	 */
	public static void setNodeClampValue(final int nodeClampValue) {
		CouchbaseBucketAndNodeClamp.nodeClampValue = nodeClampValue;
		if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(CouchbaseConstants.MODULE)) {
			fAgent.IAgent_getModuleFeedback().debug(CouchbaseConstants.MODULE, "Couchbase node metric clamp value set at: "+nodeClampValue);
		}
	}
	
	/**
	 * fAgent is replaced on every call, but the counter and properties are set up only on the
	 * first call.
	 */
	public static void init(final IAgent agent) {
		fAgent = agent;
		if(! initialized) {
			fNodeCounter = agent.IAgent_getGuaranteedCounter();
			initialize();
			initialized = true;
		}
	}

	private static void initialize() {
		final ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		
		// Default clamp is 10. The set override sends each new value into the static field, so the
		// value must be an Integer.
		final IntegerConfigurationProperty couchBaseBucketClampProperty =
        		new IntegerConfigurationProperty("introscope.agent.couchbase.bucket.clamp", 10,
        				"Metric clamp for number of buckets for Couchbase", 
        				"", 
        				true, 
        				true, 
        				fAgent.IAgent_getModuleFeedback(), 
        				CouchbaseConstants.MODULE, 
        				fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newBucketClampValue) {
				CouchbaseBucketAndNodeClamp.setBucketClampValue((Integer)newBucketClampValue);
			}
        };
        
    	final IntegerConfigurationProperty couchBaseNodeClampProperty =
        		new IntegerConfigurationProperty("introscope.agent.couchbase.node.clamp", 10,
        				"Metric clamp for number of nodes for Couchbase", 
        				"", 
        				true, 
        				true, 
        				fAgent.IAgent_getModuleFeedback(), 
        				CouchbaseConstants.MODULE, 
        				fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newNodeClampValue) {
				CouchbaseBucketAndNodeClamp.setNodeClampValue((Integer)newNodeClampValue);
			}
        };
        
        /** Registering the properties with the ConfigurationManager */
        configManager.add(couchBaseBucketClampProperty, true);
        configManager.add(couchBaseNodeClampProperty, true);
	}

	/**
	 * Building valid Bucket Metric Clamp value
	 *
	 * @param bucketMetric value of Invocation
	 * @param data InvocationData
	 * @param feedback IModuleFeedbackChannel
	 * @return the metric name, or the default bucket metric name if the bucket clamp is reached
	 */
	public static String buildBucketMetricClampValidation(final String bucketMetric, 
																final InvocationData data,
																final IModuleFeedbackChannel feedback) {
		
		// bucketMetric must have at least three '|' parts, or this throws. For example,
		// "n1|beer|get" gives node "n1", bucket "beer" and key "n1|beer".
		final String nodeName = bucketMetric.split("\\|")[0];
		final String bucketName = bucketMetric.split("\\|")[1];
		final String methodName = bucketMetric.split("\\|")[2];
		
		final String bucketNodeName = new StringBuilder(nodeName).append("|").append(bucketName).toString();
		
		// A node/bucket pair that was already admitted passes without being counted again.
		if(bucketNames.containsKey(bucketNodeName)) {
			return bucketMetric;
		}
		// When the clamp is reached, the bucket part becomes "default" and the method is kept. The
		// original name is stored as "Actual Path", which the tracer adds to the trace parameters.
		// The check and the insert hold one lock, so two new buckets cannot both pass the clamp, and
		// a pair admitted by another thread meanwhile is not checked again.
		synchronized(bucketNames) {
			if(!bucketNames.containsKey(bucketNodeName) && !checkBucketClamp(feedback, nodeName)) {
				final StringBuilder fBucketDefltValue = new StringBuilder(nodeName).append("|").append("default").append("|").append(methodName);
				data.put("Actual Path", bucketMetric);
				return fBucketDefltValue.toString();
			}
			// putIfAbsent keeps one entry when two threads admit the same pair at once.
			bucketNames.putIfAbsent(bucketNodeName, "");
		}
		return bucketMetric;
	}
	
	/**
	 * Building valid Node Metric Clamp value
	 *
	 * @param nodeMetric value of Invocation
	 * @param data InvocationData
	 * @param feedback IModuleFeedbackChannel
	 * @return the metric name, or the default node metric name if the node clamp is reached
	 */
	public static String buildNodeMetricClampValidation(final String nodeMetric, 
															final InvocationData data,
															final IModuleFeedbackChannel feedback) { 
		// A name with one part is only a node. Any longer name must have at least three parts, or
		// the read of index 2 throws.
		final String [] metricDetails = nodeMetric.split("\\|");
		final int metricSize = metricDetails.length;
		final String nodeName = metricDetails[0];
		String bucketName = "";
		String methodName = "";
		if(metricSize > 1) {
			bucketName = metricDetails[1];
			methodName = metricDetails[2];
		}
		
		/** check if the node name is present in the ConcurrentHashMap */
		if(nodeNames.containsKey(nodeName)) {
			// Only the first three parts are returned, so any further parts are dropped.
			return ((metricSize > 1) ? nodeName + "|" + bucketName + "|" + methodName : nodeName);
		}
		
		/** checking if node metric clamp limit has reached */
		if (! checkNodeClamp(feedback)) {
			// The node part is replaced by "Couchbase on default", while the bucket and method are
			// kept.
			final StringBuilder fNodeDefltValue = new StringBuilder("Couchbase on default");
			data.put("Actual Path", nodeMetric);
			return metricSize > 1 ?	fNodeDefltValue.append("|").append(bucketName).append("|").append(methodName).toString() : fNodeDefltValue.toString();
		}

		// checkNodeClamp has already advanced the counter. If another thread inserted this node
		// first, the step is undone so that each node is counted only once.
		if(nodeNames.putIfAbsent(nodeName, "") != null) { /** decrementing the counter if key is already present corresponding to any previous node name */
			fNodeCounter.prev();
		}
		return nodeMetric;
	}
	
	/**
	 * Method to check if Node metric clamp has been reached
	 * 
	 * @param feedback channel used to warn when the clamp is reached
	 * @return true if a new node metric may be created
	 */
	private static boolean checkNodeClamp(final IModuleFeedbackChannel feedback) {
		// A negative clamp turns node clamping off.
		if(nodeClampValue >= 0) {
			final int operationCount = fNodeCounter.next();
			// The call whose count equals the clamp is still admitted and logs the warning. Higher
			// counts are undone with prev() and rejected, so the counter does not keep growing
			// past the clamp.
			if(operationCount >= nodeClampValue) {
				if(operationCount == nodeClampValue) {
					feedback.warn(new StringBuilder().append("Couchbase node metric clamp of ")
											.append(nodeClampValue)
											.append(" reached, metrics for new queues will not be created. All new queues will be reported under default node. ")
											.append("If you wish to increase the clamp value, change the property -")
											.append("introscope.agent.couchbase.node.clamp").toString());
					return true;
				}
				fNodeCounter.prev();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Method to check if Bucket metric clamp has been reached
	 * 
	 * @param feedback channel used to warn when the clamp is reached
	 * @param nodeName node whose buckets are counted
	 * @return true if a new bucket metric may be created
	 */
	private static boolean checkBucketClamp(final IModuleFeedbackChannel feedback, final String nodeName) {
		// A negative clamp turns bucket clamping off. Buckets are counted per node, with node
		// names compared case-insensitively. The count includes the bucket being added.
		if(bucketClampValue >= 0) {
			// Example with a clamp of 10: 9 known buckets give a count of 10, which is admitted
			// with a warning, and 10 known buckets give 11, which is rejected. A clamp of 0
			// rejects every new bucket. Each miss scans the whole map.
			int operationCount = 1;
			for(final Map.Entry<String, String> entry : bucketNames.entrySet()) {
				if(entry.getKey().split("\\|")[0].equalsIgnoreCase(nodeName)) {
					operationCount++;
				}
			}
			if(operationCount == bucketClampValue) {
				feedback.warn(new StringBuilder().append("Couchbase bucket metric clamp of ")
										.append(bucketClampValue)
										.append(" reached, metrics for new queues will not be created. All new queues will be reported under default node. ")
										.append("If you wish to increase the clamp value, change the property -")
										.append("introscope.agent.couchbase.bucket.clamp").toString());
				return true;
			}
			if(operationCount > bucketClampValue) {
				return false;
			}
		}
		return true;
	}

}
