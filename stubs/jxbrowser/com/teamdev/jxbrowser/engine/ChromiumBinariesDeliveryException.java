/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.engine;

/**
 * The Chromium binaries could not be found or delivered, so the engine cannot start.
 */
public class ChromiumBinariesDeliveryException extends EngineInitializationException {
	private static final long serialVersionUID = 1L;

	public ChromiumBinariesDeliveryException(String message) {
		super(message);
	}
}
