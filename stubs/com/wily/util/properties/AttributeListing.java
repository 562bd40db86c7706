package com.wily.util.properties;

import java.util.HashMap;

/**
 * Stand-in for the monitoring agent's API: a tracer's parameters, by name.
 */
public class AttributeListing extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
