/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The factories the host's panel builder uses, by tag.
 */
public class DefaultElementFactory {
	private static final DefaultElementFactory DEFAULT = new DefaultElementFactory();
	private final Map<String, IStyledElementFactory> factories = new ConcurrentHashMap<>();

	public static DefaultElementFactory getDefault() {
		return DEFAULT;
	}

	public void setElementFactory(String tag, IStyledElementFactory factory) {
		factories.put(tag, factory);
	}

	/**
	 * Removes the tag's factory only when it is the given one.
	 */
	public void unsetElementFactory(String tag, IStyledElementFactory factory) {
		factories.remove(tag, factory);
	}

	public IStyledElementFactory getElementFactory(String tag) {
		return factories.get(tag);
	}
}
