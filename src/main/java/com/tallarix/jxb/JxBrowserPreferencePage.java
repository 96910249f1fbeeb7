/*
 * Lets the user edit three JxBrowser settings (browser enabled, remote debugging enabled,
 * debugging port) held in the GNActivator preference store. createContents builds the checkbox and
 * spinner widgets, then fills them through loadPrefs. loadPrefs and savePrefs skip any widget that
 * is still null, so the early call from init only looks up the store. Apply and OK both copy the
 * widget values into the store and persist it, and a successful save sets needsRestart. Only
 * performOk acts on that flag: on Linux it tells the user to restart, and elsewhere it offers to
 * restart the workbench at once.
 */
package com.tallarix.jxb;

import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT;

import com.tallarix.rice.graphnav.GNActivator;

import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JxBrowserPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {

    private static Logger logger = LoggerFactory.getLogger(JxBrowserPreferencePage.class);

    private IPreferenceStore preferences;

    private Button browserEnabledCheckBox;
    private Button remoteDebuggingEnabledCheckBox;
    private Spinner remoteDebuggingPortSpinner;

    /**
     * Port 9222 is used in three places: performDefaults, the spinner's initial value, and loading
     * when the store does not know the port key.
     */
    private int defaultRemoteDebuggingPort = 9222;
    
    /**
     * savePrefs sets this after a successful save and checkRestart clears it. Apply never clears
     * it, so a save made by Apply still brings up the restart prompt on the next OK, even if OK
     * itself has nothing new to save.
     */
    private boolean needsRestart = false;

    /**
     * Only the widgets are reset here (browser enabled, debugging off, port 9222). The store is
     * unchanged until Apply or OK runs savePrefs.
     */
    @Override
    protected void performDefaults() {

        if (browserEnabledCheckBox != null) {
            browserEnabledCheckBox.setSelection(true);
        }

        if (remoteDebuggingEnabledCheckBox != null) {
            remoteDebuggingEnabledCheckBox.setSelection(false);
        }

        if (remoteDebuggingPortSpinner != null) {
            remoteDebuggingPortSpinner.setSelection(defaultRemoteDebuggingPort);
        }

        super.performDefaults();

    }

    /**
     * The workbench calls this before createContents, so the widgets are still null and only the
     * store is looked up.
     */
    public void init(IWorkbench workbench) {
        loadPrefs();
    }

    /**
     * The store is fetched lazily and kept. If it stays null, the widgets keep whatever values
     * they already hold.
     */
    public void loadPrefs() {
        if (preferences == null) {
            preferences = GNActivator.getDefault().getPreferenceStore();
        }
        if (preferences != null) {
            getBrowserEnabledPreferences();
            getRemoteDebuggingPreferences();
        }
    }

    /**
     * Each widget that exists is written to its key. The store is saved, and needsRestart set,
     * only when the store reports unsaved changes and can persist itself.
     */
    public void savePrefs() {
        if (preferences == null) {
            preferences = GNActivator.getDefault().getPreferenceStore();
        }

        if (browserEnabledCheckBox != null) {
            preferences.setValue(PROP_JX_BROWSER_ENABLED, 
                    browserEnabledCheckBox.getSelection());
        }

        if (remoteDebuggingEnabledCheckBox != null) {
            preferences.setValue(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED, 
                    remoteDebuggingEnabledCheckBox.getSelection());
        }

        if (remoteDebuggingPortSpinner != null) {
            preferences.setValue(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT, 
                    remoteDebuggingPortSpinner.getSelection());
        }

        if (preferences.needsSaving() && preferences instanceof IPersistentPreferenceStore) {
            try {
                ((IPersistentPreferenceStore) preferences).save();
                needsRestart = true;
            } catch (IOException e) {
                // When saving fails, the error is logged and needsRestart keeps its earlier value,
                // so no restart is requested for this attempt.
                logger.error("Error occurred while saving preferences." , e);
            }
        }
    }

    private void getBrowserEnabledPreferences() {
        if (browserEnabledCheckBox != null) {
            // When the store does not know the key, the box is unchecked. This differs from
            // performDefaults, which checks it.
            if (preferences.contains(PROP_JX_BROWSER_ENABLED)) {
                browserEnabledCheckBox.setSelection(preferences.getBoolean(
                                PROP_JX_BROWSER_ENABLED));
            } else {
                browserEnabledCheckBox.setSelection(false);
            }
        }
    }
    
    private void getRemoteDebuggingPreferences() {
        if (remoteDebuggingEnabledCheckBox != null)  {
            if (preferences.contains(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED)) {
                remoteDebuggingEnabledCheckBox.setSelection(preferences.getBoolean(
                        PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED));
            } else {
                remoteDebuggingEnabledCheckBox.setSelection(false);
            }
        }
        
        if (remoteDebuggingPortSpinner != null)  {
            // When the store does not know the port key, the spinner falls back to
            // defaultRemoteDebuggingPort, so a missing port shows 9222.
            if (preferences.contains(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT)) {
                remoteDebuggingPortSpinner.setSelection(preferences.getInt(
                        PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT));
            } else {
                remoteDebuggingPortSpinner.setSelection(defaultRemoteDebuggingPort);
            }
        }
    }
    
    protected Control createContents(Composite parent) {
        Composite prefComposite = new Composite(parent, SWT.NONE);
        // The grid has two equal-width columns: each label sits right-aligned in the left column
        // with its control to the right, and the separator spans both.
        prefComposite.setLayout(new GridLayout(2, true));

        Label enableBrowserLabel = new Label(prefComposite, SWT.NONE);
        enableBrowserLabel.setText("Enable JxBrowser:");
        enableBrowserLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

        browserEnabledCheckBox = new Button(prefComposite, SWT.CHECK);
        // Unchecking the browser box disables the two debugging controls at once, before anything
        // is saved.
        browserEnabledCheckBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleJxPreferencesEnabled(browserEnabledCheckBox.getSelection());
            }
        });
        
        Label separator = new Label(prefComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        
        Label enableRemoteDebuggingLabel = new Label(prefComposite, SWT.NONE);
        enableRemoteDebuggingLabel.setText("Enable Remote Debugging:");
        enableRemoteDebuggingLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        
        remoteDebuggingEnabledCheckBox = new Button(prefComposite, SWT.CHECK);
        
        Label remoteDebuggingPortLabel = new Label(prefComposite, SWT.NONE);
        remoteDebuggingPortLabel.setText("Remote Debugging Port:");
        remoteDebuggingPortLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        
        remoteDebuggingPortSpinner = new Spinner(prefComposite, SWT.BORDER);
        // Arguments are selection 9222, minimum 0, maximum 65535, no decimal digits, increment 1
        // and page increment 1, so only whole TCP port numbers can be picked.
        remoteDebuggingPortSpinner.setValues(defaultRemoteDebuggingPort, 0, 65535, 0, 1, 1);

        // Loading happens only after every widget exists, so each stored value reaches its
        // control. The toggle call that follows then matches the debugging controls to the loaded
        // browser setting.
        loadPrefs(); 
        
        toggleJxPreferencesEnabled(browserEnabledCheckBox.getSelection());

        return prefComposite;
    }

    @Override
    protected void performApply() {
        // JFace's performApply() runs performOk(), which would ask for the restart on Apply too.
        savePrefs();
    }

    /**
     * Saving comes before checkRestart so that needsRestart reflects this OK. The result of
     * super.performOk is returned unchanged.
     */
    @Override
    public boolean performOk() {
        savePrefs();
        
        checkRestart();
        
        return super.performOk();
    }
    
    private void checkRestart() {
    	if (!needsRestart) {
    		return; // no need for restart
    	}
    	
    	// clear the need for a restart.
    	// it will be re-set if required in savePrefs
    	needsRestart = false;
    	
    	// On Linux the user is only informed, and the method returns without calling
    	// handleRestart.
    	if (Platform.getOS().equals(Platform.OS_LINUX)) {
    		// on linux only inform the user
    		MessageBox dialog = new MessageBox(browserEnabledCheckBox.getShell(), SWT.OK | SWT.ICON_INFORMATION );
    		dialog.setText("Restart Required");
    		dialog.setMessage("This change requires you to restart DashBoard for it to take effect.");
    		dialog.open();
    		return; // no further functionality  - let the user restart manually         
    	}
    	
    	handleRestart();
    }
    
    private void handleRestart() {
    	MessageBox dialog = new MessageBox(browserEnabledCheckBox.getShell(),
    			  SWT.YES | SWT.NO | SWT.ICON_INFORMATION );
    	dialog.setText("Restart Required");
    	dialog.setMessage("This change requires DashBoard to restart.\nWould you like to restart now?");
    	if (dialog.open() == SWT.YES) {
    		
            // asyncExec runs the restart later on the UI thread, after the current event handling
            // has finished, so performOk returns and the dialog closes first. Display.getCurrent
            // works here because this code runs on the UI thread inside the OK handler.
            Display.getCurrent().asyncExec(new Runnable() {
                @Override
                public void run() {
                    PlatformUI.getWorkbench().restart();
                }
            });
    	}
    	
    }
    
    /**
     * The enabled state of the debugging controls follows the browser checkbox. Null checks let
     * this run only on controls that have been created.
     */
    private void toggleJxPreferencesEnabled(boolean enabled) {
        if (remoteDebuggingEnabledCheckBox != null) {
            remoteDebuggingEnabledCheckBox.setEnabled(enabled);
        }
        
        if (remoteDebuggingPortSpinner != null) {
            remoteDebuggingPortSpinner.setEnabled(enabled);
        }
    }
}
