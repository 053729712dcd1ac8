package com.bramevik.supervpnfree.logic;

/**
 * Switch for fetches made on behalf of the daemon: enabled while a connection runs, disabled
 * when it is stopped.
 */
public class SimpleFetcher {
	private static volatile boolean sEnabled;

	public static void enable() {
		sEnabled = true;
	}

	public static void disable() {
		sEnabled = false;
	}
}
