package com.tallarix.jxb;

import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_INITIALIZED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED;
import static com.tallarix.jxb.JxBrowserPreferencesSubpage.PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT;

import com.tallarix.common.util.EncryptionUtils;
import com.tallarix.common.util.FileUtils;
import com.tallarix.rice.graphnav.GNActivator;
import com.teamdev.jxbrowser.engine.ChromiumBinariesDeliveryException;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineInitializationException;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.PasswordStore;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.os.EnvironmentException;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton class that initializes and closes the JxBrowser engine.
 * 
 */
public class JxBrowserEngineManager {
	// 20 seconds - max time to wait while closing the engine
	private final static long MAX_TIMEOUT = 20000;
	/**
	 * The singleton is created lazily without synchronization, so the first getDefault() call is
	 * expected to come from one thread only.
	 */
	private static JxBrowserEngineManager singleton = null;

	/*
	 * Encrypted JxBrowser license key, decrypted with EncryptionUtils when the
	 * engine is built.
	 */
	private static final String JX_KEY = "tgjvDqYFrZ1rrnFtURTwRg==:zvvbNI9YMwb8Yh1rYUDwhnG3WszJ194kMj39z81v99QwhevdlGDQQiP0mqpPcIcZEXmvwou8T3Db6Wbt5iRaoDGMahKhBwitMdI5QwlkPtHAtvkjjKtNhekQt0gBDJVUgD6qm5cKTnkNSxi6YAe2kJ1hn11Tz8kHlgqgO/m8qpbK7uPrBRjgBMirRHSwf887mf8Y4RoKQBCgcp5MQSm+AXGDufDg2EiocrkNvXGw8MY=";

	private static final Logger logger = LoggerFactory.getLogger(JxBrowserEngineManager.class);
	private final IPreferenceStore preferences;

	private final JxEngineMacOSHelper macOSEngineHelper;
	private Engine jxEngine;
	private boolean jxBrowserEnabled;
	
	private boolean initializationComplete;
	private boolean initializationFailure;

	/**
	 * Set from the plugin's stop(); it is only checked before the build starts, so it cannot
	 * interrupt a build already running.
	 */
	private volatile boolean cancelInitialization;

	private JxBrowserEngineManager() {
		preferences = GNActivator.getDefault().getPreferenceStore();
		retrieveJxEnginePreferences();
		macOSEngineHelper = new JxEngineMacOSHelper();
	}

	/**
	 * Returns the singleton object
	 * 
	 * @return the engine manager instance
	 */
	public static JxBrowserEngineManager getDefault() {
		if (singleton == null) {
			singleton = new JxBrowserEngineManager();
		}
		return singleton;
	}

	/**
	 * Start a thread that waits for the macOS JxBrowser processes and then
	 * initializes the JxBrowser engine, so the calling thread is not blocked.
	 */
	public void startInitializationThread() {
		// The finally block makes sure initialization is attempted and initializationComplete is
		// set even if the macOS wait is interrupted, so closeJxEngine() and getJxEngine() never
		// wait on a flag that stays false.
		Thread initializationThread = new Thread(() -> {
			try {
				macOSWaitForProcesses();
			} catch (InterruptedException e) {
				logger.error("Error occurred while initializing JxBrowser engine.", e);
			} finally {
				initializeJxEngine();
				synchronized (this) {
					initializationComplete = true;
					notifyAll();
				}
		    }
		});
		initializationThread.start();
	}

	/**
	 * Initialize the JxBrowser engine.
	 */
	private void initializeJxEngine() {
		// A disabled preference or a cancelled start skips the build, leaving jxEngine null;
		// initializationComplete is still set by the caller.
		if (!jxBrowserEnabled || cancelInitialization) {
			return;
		}
		// Create and provide the engine options to create an instance of the JxBrowser engine.
		buildJxEngine();

		// Disable JxBrowser if it fails to initialize.
		if (initializationFailure) {
			disableJxBrowser();
		}
	}

	/**
	 * Build and initialize the jxEngine.
	 */
	private void buildJxEngine() {
		try {
			EngineOptions.Builder jxEngineOptions = EngineOptions.newBuilder(initRenderingMode()); 
			
			jxEngineOptions.licenseKey(EncryptionUtils.getDecryptedString(
					JX_KEY));
			jxEngineOptions.passwordStore(PasswordStore.BASIC);
			
			jxEngineOptions.chromiumDir(initChromiumBinariesLocation());
			
			initRemoteDebuggingPreference(jxEngineOptions);
			
			// Create and provide the engine options to create an instance of the
			// JxBrowser engine.
			jxEngine = Engine.newInstance(jxEngineOptions.build());
			jxEngine.on(EngineCrashed.class, event -> {
				handleEngineCrash();
			});
			// Reached only after the engine was created and the crash listener attached; any
			// listed exception instead goes through handleEngineCrash(), which sets the failure
			// flag.
			initializationFailure = false;
		} catch (GeneralSecurityException | EngineInitializationException | EnvironmentException |
				IllegalArgumentException e) {
			logger.error("Error occurred while initializing JxBrowser engine.", e);
			// A failure to build the engine is handled like an engine crash.
			handleEngineCrash();
		}
	}

	/**
	 * Close the jxEngine.
	 */
	public void closeJxEngine() {
		synchronized (this) {
			// Wait till engine initialization is complete to try to close the engine, so an engine
			// still being built is closed too.
			while (!initializationComplete) {
				try {
					wait(MAX_TIMEOUT);
				} catch (InterruptedException e) {
					logger.error("Error occurred while closing JxBrowser engine.", e);
				}
			}

			// Returns when no engine was built or it is closed already.
			if (jxEngine == null || jxEngine.isClosed()) {
				return;
			}

			// Calling close() will close the Engine and all the opened Browser instances.
			jxEngine.close();

			// Wait until the engine is closed.
			long timeWaited = 0;
			try {
				// Polls once a second for up to 20 iterations (20000 ms) after asking the engine
				// to close, then goes on even if it is still open.
				while (!jxEngine.isClosed() && timeWaited < MAX_TIMEOUT) {
					timeWaited += 1000;
					Thread.sleep(1000);
				}

				// Performs custom macOS specific closing actions
				macOSWaitForProcesses();
			} catch (InterruptedException e) {
				logger.error("Error occurred while closing JxBrowser engine.", e);
			}
		}
	}

	/**
	 * Disables JxBrowser in GN if it could not be initialized.
	 */
	private void disableJxBrowser() {
		jxBrowserEnabled = false;

		// The preference is written through the SWT display thread; when this already runs on a
		// display thread, only the in-memory flag is cleared.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(() -> {
				// The stored value is only changed when the key exists, so a store never set up by
				// enableJxBrowserOnFirstLaunch() is left untouched.
				if (preferences.contains(PROP_JX_BROWSER_ENABLED)) {
					preferences.setValue(PROP_JX_BROWSER_ENABLED, false);
					try {
						((IPersistentPreferenceStore) preferences).save();
					} catch (IOException e) {
						logger.error("Error occurred while saving browser preferences.", e);
					}
				}
				logger.info("JxBrowser has been disabled as it could not be initialized.");
			});
		}
	}

	/**
	 * Get the GN JxBrowser preferences.
	 */
	private void retrieveJxEnginePreferences() {
		enableJxBrowserOnFirstLaunch();
		jxBrowserEnabled = initJxBrowserEnabledPreference();
	}

	/**
	 * If JxBrowser has not been initialized in the preferences yet, mark it as
	 * initialized and set its status to be enabled by default.
	 */
	private void enableJxBrowserOnFirstLaunch() {
		// Runs only once per preference store: after the initialized key is written, a user's
		// later choice to disable is kept.
		if (preferences != null && !preferences.contains(PROP_JX_BROWSER_INITIALIZED)) {
			preferences.setValue(PROP_JX_BROWSER_INITIALIZED, true);
			preferences.setValue(PROP_JX_BROWSER_ENABLED, true);
			try {
				((IPersistentPreferenceStore) preferences).save();
			} catch (IOException e) {
				logger.error("Error occurred while saving preferences.", e);
			}
		}
	}

	/**
	 * Get whether JxBrowser is enabled in the GN preferences.
	 * @return JxBrowser enabled.
	 */
	private boolean initJxBrowserEnabledPreference() {
		boolean jxBrowserEnabled = false;
		// A missing key counts as disabled.
		if (preferences != null && preferences.contains(PROP_JX_BROWSER_ENABLED) 
				&& preferences.getBoolean(PROP_JX_BROWSER_ENABLED)) {
			jxBrowserEnabled = true;
		}
		return jxBrowserEnabled;
	}

	/**
	 * Gets the correct chromium binaries location.
	 * @return Directory containing the chromium binaries. 
	 * 
	 */
	private Path initChromiumBinariesLocation() {
		Path rootFolderPath = FileUtils.getRootFolderPath();
		
		if (rootFolderPath == null) {
			String errorMessage = "Error retrieving chromium binaries directory.";
			logger.error(errorMessage);
			// Thrown inside buildJxEngine()'s try block; it is caught only as far as it falls
			// under the listed exception types.
			throw new ChromiumBinariesDeliveryException(errorMessage);
		}
		
		if ("macosx".equals(Platform.getOS())) { 
			// macOS
			return rootFolderPath.resolve("DashBoard.app/Contents/MacOS/chromium");
		} else { // Windows and Linux
			return rootFolderPath.resolve("chromium");
		}
	}

	/**
	 * Gets and initializes the remote debugging preference or port preference if it is set.
	 * @param jxEngineOptions GN JxBrowser EngineOptions
	 */
	private void initRemoteDebuggingPreference(EngineOptions.Builder jxEngineOptions) {
		if (jxEngineOptions != null && preferences != null && 
				preferences.contains(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED) &&
				preferences.getBoolean(PROP_JX_BROWSER_REMOTE_DEBUGGING_ENABLED) &&
				preferences.contains(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT)) {
			int remoteDebuggingPort = preferences.getInt(PROP_JX_BROWSER_REMOTE_DEBUGGING_PORT);
			jxEngineOptions.addSwitch("--remote-allow-origins=http://localhost:" + remoteDebuggingPort)
					.remoteDebuggingPort(remoteDebuggingPort);
		}
	}

	private RenderingMode initRenderingMode() {
		// Linux and Windows render off screen; every other OS, including macOS, uses hardware
		// acceleration.
		return Platform.getOS().equals("linux") || Platform.getOS().equals("win32") ? RenderingMode.OFF_SCREEN
				: RenderingMode.HARDWARE_ACCELERATED;
	}

	/**
	 * Returns the GN JxBrowser Engine
	 * @return GN JxBrowser Engine
	 */
	public synchronized Engine getJxEngine() {
		// Returns null until initialization has finished and while the engine is disabled, failed
		// or closed, so callers must handle null.
		if (!jxBrowserEnabled || !initializationComplete || jxEngine == null || jxEngine.isClosed()) {
			return null;
		}
		return jxEngine;
	}

	/**
	 * Returns whether initialization has completed with a usable engine.
	 * @return true when getJxEngine() gives an engine
	 */
	public synchronized boolean validateEngineInitialization() {
		return getJxEngine() != null;
	}

	/**
	 * Returns whether the JxBrowser engine has completed initialization.
	 * @return true once engine initialization has finished
	 */
	public synchronized boolean getInitializationComplete() {
		return initializationComplete;
	}

	/**
	 * Cancel the JxBrowser engine initialization.
	 */
	public void cancelInitialization() {
		this.cancelInitialization = true;
	}

	/**
	 * Returns whether JxBrowser is enabled in GN.
	 * @return JxBrowser enabled in GN preferences.
	 */
	public boolean getJxBrowserEnabled() {
		return jxBrowserEnabled;
	}

	private void handleEngineCrash() {
		String message = "\nThe Chromium browser could not be initialized. The application will continue without Chromium support.\nIf a Custom Panel is opened, refresh the panel.";
		logger.info(message);
		initializationFailure = true;
		// Also reached from the build failure path, so a crash and a failed start both turn
		// JxBrowser off and write the preference.
		disableJxBrowser();
	}

	/**
	 * Handle the macOS specific waiting of all JxBrowser processes if on macOS.
	 * @throws InterruptedException if the wait is interrupted
	 */
	private void macOSWaitForProcesses() throws InterruptedException {
		if (macOSEngineHelper != null) {
			macOSEngineHelper.macOSWaitForProcesses();
		}
	}

}
