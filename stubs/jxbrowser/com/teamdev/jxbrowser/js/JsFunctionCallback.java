/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.js;

/**
 * Java code that a page calls as a JavaScript function.
 */
@FunctionalInterface
public interface JsFunctionCallback {
	Object invoke(Object... args);
}
