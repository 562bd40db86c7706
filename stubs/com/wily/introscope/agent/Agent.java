package com.wily.introscope.agent;

import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the monitoring agent: one feedback channel, one configuration manager reading the
 * profile from system properties, and a new counter for each caller.
 */
public class Agent implements IAgent {

	private final IModuleFeedbackChannel feedback;

	private final ConfigurationManager configurationManager = new ConfigurationManager();

	public Agent(final IModuleFeedbackChannel feedback) {
		this.feedback = feedback;
	}

	@Override
	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	@Override
	public IGuaranteedCounter IAgent_getGuaranteedCounter() {
		final AtomicInteger count = new AtomicInteger();
		return new IGuaranteedCounter() {
			@Override
			public int next() {
				return count.incrementAndGet();
			}

			@Override
			public int prev() {
				return count.decrementAndGet();
			}
		};
	}

	@Override
	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	/** Nothing is localized here: the default locale stands in for the localizer. */
	@Override
	public Object IAgent_getStringLocalizer() {
		return Locale.getDefault();
	}
}
