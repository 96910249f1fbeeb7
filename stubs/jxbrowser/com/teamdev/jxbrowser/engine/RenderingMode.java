/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	OFF_SCREEN, HARDWARE_ACCELERATED
}
