/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags.browsers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The browser factories the host's panels use, by browser type.
 */
public class BrowserElementFactoryProvider {
	private static final BrowserElementFactoryProvider INSTANCE = new BrowserElementFactoryProvider();
	private final Map<BrowserType, AbstractSWTStyleBrowserElementFactory> factories = new ConcurrentHashMap<>();

	public enum BrowserType {
		CHROMIUM
	}

	public static BrowserElementFactoryProvider getInstance() {
		return INSTANCE;
	}

	public void addBrowserFactory(BrowserType type, AbstractSWTStyleBrowserElementFactory factory) {
		factories.put(type, factory);
	}

	public AbstractSWTStyleBrowserElementFactory getBrowserFactory(BrowserType type) {
		return factories.get(type);
	}

	/**
	 * @return one panel saying that the browser is not available
	 */
	public Component[] getErrorPanel(BrowserType type) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("The " + type + " browser is not available.", SwingConstants.CENTER));
		return new Component[] { panel };
	}
}
