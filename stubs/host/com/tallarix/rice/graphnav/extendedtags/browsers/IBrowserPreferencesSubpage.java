/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags.browsers;

import org.eclipse.swt.widgets.Composite;

/**
 * A browser's part of the host's browser preference page.
 */
public interface IBrowserPreferencesSubpage {
	void loadPrefs();

	void savePrefs();

	void performDefaults();

	void appendContents(Composite parent);

	boolean checkRestart();
}
