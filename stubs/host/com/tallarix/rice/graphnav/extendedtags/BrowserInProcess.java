/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags;

/**
 * The host's fallback browser on Windows.
 */
public class BrowserInProcess extends BrowserStyleElementFactory {
}
