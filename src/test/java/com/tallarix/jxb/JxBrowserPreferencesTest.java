/*
 * Drives the JxBrowser preferences subpage and the preference page against the GN store. Each test
 * gets a fresh shell on the shared display and a store preset to enabled, remote debugging on and
 * port 9333. It checks what the controls show and what saving writes, and that defaults put back
 * enabled, debugging off and port 9222. It also checks that a missing enabled key shows as off and
 * that the page's Apply writes to the file the engine manager reads.
 */
package com.tallarix.jxb;

import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.graphnav.GNActivator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 10 and 11: the GN preferences subpage and the JxBrowser preference page.
 */
class JxBrowserPreferencesTest {
	private IPreferenceStore preferences;
	private Shell shell;

	@BeforeEach
	void storeAndShell() {
		shell = new Shell(TestHost.display());
		preferences = GNActivator.getDefault().getPreferenceStore();
		// These preset values differ from the defaults, so the performDefaults assertions can tell
		// restored values apart from the values that were shown.
		preferences.setValue(PROP_JX_BROWSER_ENABLED, true);
		preferences.setValue(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED, true);
		preferences.setValue(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT, 9333);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	@Test
	void subpageShowsStoresAndRestoresThePreferences() {
		JxBrowserPreferencesSubpage subpage = new JxBrowserPreferencesSubpage();
		subpage.appendContents(shell);
		assertTrue(subpage.browserEnabledCheckBox.getSelection());
		assertTrue(subpage.remoteDebuggingEnabledCheckBox.getSelection());
		assertEquals(9333, subpage.remoteDebuggingPortSpinner.getSelection());

		subpage.browserEnabledCheckBox.setSelection(false);
		// SWT's setSelection sends no selection event, so the listener that disables the debugging
		// controls is fired by hand.
		subpage.browserEnabledCheckBox.notifyListeners(SWT.Selection, null);
		assertFalse(subpage.remoteDebuggingEnabledCheckBox.getEnabled());
		assertFalse(subpage.remoteDebuggingPortSpinner.getEnabled());
		subpage.savePrefs();
		assertFalse(preferences.getBoolean(PROP_JX_BROWSER_ENABLED));
		// checkRestart reports the saved change once. Asked again, it returns false.
		assertTrue(subpage.checkRestart());
		assertFalse(subpage.checkRestart());

		subpage.performDefaults();
		assertTrue(subpage.browserEnabledCheckBox.getSelection());
		assertFalse(subpage.remoteDebuggingEnabledCheckBox.getSelection());
		assertEquals(9222, subpage.remoteDebuggingPortSpinner.getSelection());
	}

	@Test
	void subpageShowsAMissingEnabledKeyAsOff() {
		preferences.setToDefault(PROP_JX_BROWSER_ENABLED);
		JxBrowserPreferencesSubpage subpage = new JxBrowserPreferencesSubpage();
		subpage.appendContents(shell);
		assertFalse(subpage.browserEnabledCheckBox.getSelection());
		assertFalse(subpage.remoteDebuggingEnabledCheckBox.getEnabled());
	}

	@Test
	void preferencePageApplySavesToTheStoreTheEngineManagerReads() throws Exception {
		JxBrowserPreferencePage page = new JxBrowserPreferencePage();
		// The page is created with no workbench.
		page.init(null);
		page.createControl(shell);
		// The first check button found depth-first is the enabled checkbox.
		Button enabled = find(shell, SWT.CHECK, null);
		assertTrue(enabled.getSelection());

		enabled.setSelection(false);
		// Apply writes to disk, and a fresh store loaded from the file shows that the untouched
		// port 9333 was written along with the change.
		find(shell, SWT.PUSH, "Apply").notifyListeners(SWT.Selection, null);
		PreferenceStore saved = new PreferenceStore(TestHost.PREFERENCES.toString());
		saved.load();
		assertFalse(saved.getBoolean(PROP_JX_BROWSER_ENABLED));
		assertEquals(9333, saved.getInt(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT));
	}

	/**
	 * Searches depth-first for the first Button that has any bit of the given style and, if text
	 * is not null, a label containing text. Returns null if there is none.
	 */
	private static Button find(Composite parent, int style, String text) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && (control.getStyle() & style) != 0
					&& (text == null || ((Button) control).getText().contains(text))) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = find((Composite) control, style, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
