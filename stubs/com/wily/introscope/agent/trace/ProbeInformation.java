package com.wily.introscope.agent.trace;

/**
 * Stand-in for the monitoring agent's API: what the agent knows of a probe.
 */
public class ProbeInformation {

	private final ProbeIdentification probeIdentification;

	public ProbeInformation(final ProbeIdentification probeIdentification) {
		this.probeIdentification = probeIdentification;
	}

	public ProbeIdentification getProbeIdentification() {
		return probeIdentification;
	}
}
