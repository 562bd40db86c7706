/*
 * Agent service whose start hook passes the agent to CouchbaseBucketAndNodeClamp.init, which
 * registers the bucket and node clamp properties only once; later starts just replace the stored
 * agent.
 */
package com.ca.apm.agent.extension.couchbase.clamp;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IAgentService;

import java.util.Map;

/**
 * Agent Service class for initializing CouchbaseBucketAndNodeClamp
 *
 */
public class CouchbaseClampService implements IAgentService {
	
	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}
	
	@Override
	public void IAgentService_startService(final IAgent agent,
			@SuppressWarnings("rawtypes") final Map map) throws Exception {
		CouchbaseBucketAndNodeClamp.init(agent);
	}
	
}
