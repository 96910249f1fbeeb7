/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.event;

/**
 * Receives the events of one type from an engine, a browser or a navigation.
 */
@FunctionalInterface
public interface Observer<E> {
	void on(E event);
}
