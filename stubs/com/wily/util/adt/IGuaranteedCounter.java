package com.wily.util.adt;

/**
 * Stand-in for the monitoring agent's API: a thread-safe counter.
 */
public interface IGuaranteedCounter {

	/** @return the count after one step forward */
	int next();

	/** @return the count after one step back */
	int prev();
}
