/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.navigation;

public class NavigationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NavigationException(String message) {
		super(message);
	}
}
