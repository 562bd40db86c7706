package com.ca.apm.agent.extension.couchbase.util;

/**
 * Constants shared by the Couchbase extension's classes
 *
 */
public final class CouchbaseConstants {

	/** Module name given to the agent's feedback channel */
	public static final String MODULE = "Couchbase";

	/** Disabling constructor as this is a constants class */
	private CouchbaseConstants() {
	}
}
