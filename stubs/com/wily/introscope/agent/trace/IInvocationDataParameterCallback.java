package com.wily.introscope.agent.trace;

import java.util.Map;

/**
 * Stand-in for the monitoring agent's API: adds a call's parameters to its trace.
 */
public interface IInvocationDataParameterCallback {

	void IInvocationDataParameterCallback_addParameters(InvocationData data, @SuppressWarnings("rawtypes") Map parameters);
}
