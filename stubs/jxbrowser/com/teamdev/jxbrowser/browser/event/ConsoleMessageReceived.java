/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.browser.event;

/**
 * A page script wrote to the console, or failed.
 */
public record ConsoleMessageReceived(ConsoleMessage consoleMessage) {

	public record ConsoleMessage(String message, int lineNumber, String source) {
	}
}
