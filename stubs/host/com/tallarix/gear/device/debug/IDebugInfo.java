/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device.debug;

public interface IDebugInfo {
	void reportMessage(String message);
}
