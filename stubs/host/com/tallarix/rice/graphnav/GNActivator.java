/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.slf4j.LoggerFactory;

/**
 * The host's activator, here only for its preferences: a store on the file that the system
 * property gn.preferences names, loaded when the file exists.
 */
public class GNActivator {
	public static final String PREFERENCES_FILE_PROPERTY = "gn.preferences";
	private static GNActivator singleton;
	private final PreferenceStore preferences;

	private GNActivator() {
		String file = System.getProperty(PREFERENCES_FILE_PROPERTY);
		preferences = file == null ? new PreferenceStore() : new PreferenceStore(file);
		if (file != null && new File(file).exists()) {
			try {
				preferences.load();
			} catch (IOException e) {
				LoggerFactory.getLogger(GNActivator.class).error("Could not read the preferences.", e);
			}
		}
	}

	public static synchronized GNActivator getDefault() {
		if (singleton == null) {
			singleton = new GNActivator();
		}
		return singleton;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferences;
	}
}
