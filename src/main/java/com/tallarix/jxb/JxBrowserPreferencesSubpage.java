package com.tallarix.jxb;

import com.tallarix.rice.graphnav.GNActivator;
import com.tallarix.rice.graphnav.extendedtags.browsers.IBrowserPreferencesSubpage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * JxBrowser GN Preferences Sub Page.
 * 
 */
public class JxBrowserPreferencesSubpage implements IBrowserPreferencesSubpage {

	public static final String PROP_JX_BROWSER_INITIALIZED = "jxbrowser.initialized";
	public static final String PROP_JX_BROWSER_ENABLED = "jxbrowser.enabled";
	public static final String PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED = "jxbrowser.remotedebuggingenabled";
	public static final String PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT = "jxbrowser.remotedebuggingport";
	/**
	 * Default port shown in the spinner when no port is stored and restored by performDefaults().
	 */
	private static final int DEFAULT_REMOTE_DEBUGGING_PORT = 9222;

	private final IPreferenceStore preferences;
	protected Button browserEnabledCheckBox;
	protected Button remoteDebuggingEnabledCheckBox;
	protected Spinner remoteDebuggingPortSpinner;
	/**
	 * Stays true across several saves until checkRestart() reads and clears it.
	 */
	private boolean needsRestart;

	/**
	 * Default constructor for JxBrowserPreferencesSubpage to initialize needed 
	 * objects to populate the GN JxBrowser preferences panel. 
	 */
	public JxBrowserPreferencesSubpage() {
		preferences = GNActivator.getDefault().getPreferenceStore();
	}

	/**
	 * Load the GN JxBrowser specific preferences.
	 */
	@Override
	public void loadPrefs() {
		getBrowserEnabledPreferences();
		getRemoteDebuggingPreferences();
	}

	/**
	 * Save or persist the GN JxBrowser preferences if any of them have changed.
	 * Sets the needs restart variable to true if any JxBrowser preferences have 
	 * changed which require a restart of GN to take effect.
	 */
	@Override
	public void savePrefs() {
		if (browserEnabledCheckBox != null && !browserEnabledCheckBox.isDisposed() &&
				browserEnabledCheckBox.getSelection() != preferences.getBoolean(PROP_JX_BROWSER_ENABLED)) {
			preferences.setValue(PROP_JX_BROWSER_ENABLED, browserEnabledCheckBox.getSelection());
			needsRestart = true;
		}
		if (remoteDebuggingEnabledCheckBox != null && !remoteDebuggingEnabledCheckBox.isDisposed() &&
				remoteDebuggingEnabledCheckBox.getSelection() != preferences.getBoolean(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED)) {
			preferences.setValue(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED, remoteDebuggingEnabledCheckBox.getSelection());
			needsRestart = true;
		}
		if (remoteDebuggingPortSpinner != null && !remoteDebuggingPortSpinner.isDisposed() &&
				remoteDebuggingPortSpinner.getSelection() != preferences.getInt(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT)) {
			preferences.setValue(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT, remoteDebuggingPortSpinner.getSelection());
			needsRestart = true;
		}
	}

	/**
	 * Reset the GN JxBrowser preferences to their default values. 
	 */
	@Override
	public void performDefaults() {
		if (browserEnabledCheckBox != null && !browserEnabledCheckBox.isDisposed()) {
			// Defaults only change the widgets; nothing is stored until savePrefs() runs.
			browserEnabledCheckBox.setSelection(true);
		}
		if (remoteDebuggingEnabledCheckBox != null && !remoteDebuggingEnabledCheckBox.isDisposed()) {
			remoteDebuggingEnabledCheckBox.setSelection(false);
		}
		if (remoteDebuggingPortSpinner != null && !remoteDebuggingPortSpinner.isDisposed()) {
			remoteDebuggingPortSpinner.setSelection(DEFAULT_REMOTE_DEBUGGING_PORT);
		}
	}

	/**
	 * Get the JxBrowser enabled preferences and populate the JxBrowser enable 
	 * setting checkbox.
	 */
	private void getBrowserEnabledPreferences() {
		if (browserEnabledCheckBox != null && !browserEnabledCheckBox.isDisposed()) {
			if (preferences.contains(PROP_JX_BROWSER_ENABLED)) {
				browserEnabledCheckBox.setSelection(preferences.getBoolean(PROP_JX_BROWSER_ENABLED));
			} else {
				// A missing key shows as unchecked, matching how the engine manager treats a
				// missing enabled key.
				browserEnabledCheckBox.setSelection(false);
			}
		}
	}

	/**
	 * Get the JxBrowser remote debugging preferences and populate the remote 
	 * debugging checkbox and remote debugging port spinner.
	 */
	private void getRemoteDebuggingPreferences() {
		if (remoteDebuggingEnabledCheckBox != null && !remoteDebuggingEnabledCheckBox.isDisposed()) {
			if (preferences.contains(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED)) {
				remoteDebuggingEnabledCheckBox.setSelection(preferences.getBoolean(
						PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED));
			} else {
				remoteDebuggingEnabledCheckBox.setSelection(false);
			}
		}
		if (remoteDebuggingPortSpinner != null && !remoteDebuggingPortSpinner.isDisposed()) {
			if (preferences.contains(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT)) {
				remoteDebuggingPortSpinner.setSelection(preferences.getInt(
						PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT));
			} else {
				remoteDebuggingPortSpinner.setSelection(DEFAULT_REMOTE_DEBUGGING_PORT);
			}
		}
	}

	/**
	 * Disable or enable the remote debugging preferences if the JxBrowser enabled 
	 * setting checkbox is unselected.
	 * @param browserEnabledCheckBox Button JxBrowser Enable setting checkbox.
	 */
	private void toggleJxPreferencesEnabled(Button browserEnabledCheckBox) {
		if (browserEnabledCheckBox == null || browserEnabledCheckBox.isDisposed()) {
			return;
		}
		// The debugging controls follow the enabled checkbox, so they are greyed out while
		// JxBrowser is off.
		boolean enabled = browserEnabledCheckBox.getSelection();
		if (remoteDebuggingEnabledCheckBox != null && !remoteDebuggingEnabledCheckBox.isDisposed()) {
			remoteDebuggingEnabledCheckBox.setEnabled(enabled);
		}
		if (remoteDebuggingPortSpinner != null && !remoteDebuggingPortSpinner.isDisposed()) {
			remoteDebuggingPortSpinner.setEnabled(enabled);
		}
	}

	/**
	 * Creates a Composite containing each JxBrowser preference and populates it 
	 * onto the given parent composite object boundary.
	 */
	@Override
	public void appendContents(Composite parentPage) {
		final Composite subpage = new Composite(parentPage, SWT.NONE);
		subpage.setLayout(new GridLayout(2, true));
		subpage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label enableBrowserLabel = new Label(subpage, SWT.NONE);
		enableBrowserLabel.setText("Enable JxBrowser Chromium browser:");
		enableBrowserLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		browserEnabledCheckBox = new Button(subpage, SWT.CHECK);
		SelectionAdapter selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleJxPreferencesEnabled(browserEnabledCheckBox);
			}
		};
		browserEnabledCheckBox.addSelectionListener(selectionListener);
		// The listener is removed when the parent page is disposed.
		parentPage.addDisposeListener(e -> browserEnabledCheckBox.removeSelectionListener(selectionListener));
		Label enableRemoteDebuggingLabel = new Label(subpage, SWT.NONE);
		enableRemoteDebuggingLabel.setText("Enable Remote Debugging:");
		enableRemoteDebuggingLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		remoteDebuggingEnabledCheckBox = new Button(subpage, SWT.CHECK);
		Label remoteDebuggingPortLabel = new Label(subpage, SWT.NONE);
		remoteDebuggingPortLabel.setText("Remote Debugging Port:");
		remoteDebuggingPortLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		remoteDebuggingPortSpinner = new Spinner(subpage, SWT.BORDER);
		// The spinner allows the full TCP port range 0 to 65535, with no decimal digits and steps
		// of 1.
		remoteDebuggingPortSpinner.setValues(DEFAULT_REMOTE_DEBUGGING_PORT, 0, 65535, 0, 1, 1);

		Label restartWarningLabel = new Label(subpage, SWT.NONE);
		restartWarningLabel.setText("A restart is required for changes to JxBrowser settings to apply.");
		restartWarningLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		// Load the stored values before syncing enabled state so the debugging controls match the
		// loaded checkbox.
		loadPrefs();
		toggleJxPreferencesEnabled(browserEnabledCheckBox);

	}

	/**
	 * Whether GN needs to restart for setting changes to be applied.
	 * @return GN restart required for changed GN JxBrowser settings to apply.
	 */
	@Override
	public boolean checkRestart() {
		// Reading the flag clears it, so each restart request is reported only once.
		boolean shouldRestart = needsRestart;
		needsRestart = false;
		return shouldRestart;
	}
}
