package com.wily.introscope.agent;

import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;

/**
 * Stand-in for the monitoring agent's API: what the agent hands to its extensions.
 */
public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	IGuaranteedCounter IAgent_getGuaranteedCounter();

	ConfigurationManager IAgent_getConfigurationManager();

	Object IAgent_getStringLocalizer();
}
