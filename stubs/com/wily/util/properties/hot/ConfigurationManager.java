package com.wily.util.properties.hot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the monitoring agent's configuration manager. The agent profile is read from the
 * Java system properties: a setting's value is the system property of its name, or its default.
 */
public class ConfigurationManager {

	/** Each registered setting with the value it was last given, null before the first */
	private final Map<IntegerConfigurationProperty, Integer> values =
			new LinkedHashMap<IntegerConfigurationProperty, Integer>();

	/**
	 * Registers a setting.
	 *
	 * @param property the setting
	 * @param applyNow whether its value reaches it at once rather than at the next profile change
	 */
	public synchronized void add(final IntegerConfigurationProperty property, final boolean applyNow) {
		values.put(property, null);
		if (applyNow) {
			profileChanged();
		}
	}

	/**
	 * Reads the profile again, as when it is edited while the agent runs: each registered setting
	 * whose value changed is given the new one.
	 */
	public synchronized void profileChanged() {
		for (final Map.Entry<IntegerConfigurationProperty, Integer> entry : values.entrySet()) {
			final IntegerConfigurationProperty property = entry.getKey();
			final Integer value = Integer.getInteger(property.getName(), property.getDefaultValue());
			if (!value.equals(entry.getValue())) {
				entry.setValue(value);
				property.set(value);
			}
		}
	}
}
