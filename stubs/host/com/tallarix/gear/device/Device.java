/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device;

/**
 * A device that a panel shows.
 */
public class Device {
	private final boolean online;
	private final boolean initialized;

	public Device(boolean online, boolean initialized) {
		this.online = online;
		this.initialized = initialized;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isInitialized() {
		return initialized;
	}
}
