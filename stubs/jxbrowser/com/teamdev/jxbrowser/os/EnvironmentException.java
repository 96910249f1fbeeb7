/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.os;

public class EnvironmentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}
}
