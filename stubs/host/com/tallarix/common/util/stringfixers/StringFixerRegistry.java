/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

/**
 * The host's fixers put user data and localized strings into text. None is registered here.
 */
public class StringFixerRegistry {
	private static final StringFixerRegistry SINGLETON = new StringFixerRegistry();

	public static StringFixerRegistry getSingleton() {
		return SINGLETON;
	}

	/**
	 * @return the text as fixed by the registered fixers: here as it is, null staying null
	 */
	public String fixID(String text, ISimpleContext ctx) {
		return text;
	}
}
