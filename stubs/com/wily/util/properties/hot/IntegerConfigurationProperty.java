package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Stand-in for the monitoring agent's API: an integer setting of the agent profile, whose values
 * reach {@link #set(Object)}.
 */
public abstract class IntegerConfigurationProperty {

	private final String name;

	private final int defaultValue;

	public IntegerConfigurationProperty(final String name, final int defaultValue, final String description,
			final String detail, final boolean hot, final boolean visible, final IModuleFeedbackChannel feedback,
			final String module, final Object localizer) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Receives the setting's value, an Integer, when it is registered and at each change.
	 *
	 * @param value the new value
	 */
	public abstract void set(Object value);
}
