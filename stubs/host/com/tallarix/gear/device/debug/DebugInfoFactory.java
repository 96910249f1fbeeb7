/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device.debug;

public final class DebugInfoFactory {

	private DebugInfoFactory() {
	}

	/**
	 * @return the debug info the host has installed: none here
	 */
	public static IDebugInfo getDebugInfo() {
		return null;
	}
}
