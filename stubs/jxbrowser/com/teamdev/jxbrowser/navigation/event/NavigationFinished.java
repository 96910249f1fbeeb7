/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.navigation.event;

public record NavigationFinished(String url, boolean isErrorPage) {
}
