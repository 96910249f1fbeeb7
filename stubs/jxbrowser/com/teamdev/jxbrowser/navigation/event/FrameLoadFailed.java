/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.navigation.event;

public record FrameLoadFailed(String url, String error) {
}
