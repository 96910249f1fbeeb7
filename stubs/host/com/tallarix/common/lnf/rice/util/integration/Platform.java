/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.lnf.rice.util.integration;

public final class Platform {

	private Platform() {
	}

	public static boolean isWin32() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
