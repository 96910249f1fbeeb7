/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.engine;

public class EngineInitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EngineInitializationException(String message) {
		super(message);
	}
}
