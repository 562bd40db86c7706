package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/**
 * Stand-in for the monitoring agent's API: a service the agent starts at start-up.
 */
public interface IAgentService {

	int IAgentService_getServiceVersion();

	void IAgentService_startService(IAgent agent, @SuppressWarnings("rawtypes") Map map) throws Exception;
}
