/*
 * A lazily created, process-wide singleton map from names to counts. Every method is synchronized,
 * so concurrent inc calls on one name are not lost.
 */
package com.renrora.android.engine;

import java.util.HashMap;

/**
 * Named counters kept for the life of the process.
 */
public class InternalCounter {
	private static InternalCounter instance;
	private final HashMap<String, Integer> counters = new HashMap<String, Integer>();

	public static synchronized InternalCounter getInstance() {
		if (instance == null) instance = new InternalCounter();
		return instance;
	}

	public synchronized int get(String name) {
		Integer value = counters.get(name);
		return value != null ? value : 0;
	}

	public synchronized void inc(String name) {
		// A name never incremented reads as 0, so its first inc stores 1.
		counters.put(name, get(name) + 1);
	}
}
