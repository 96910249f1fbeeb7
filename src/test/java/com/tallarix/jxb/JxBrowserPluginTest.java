/*
 * Starts an Equinox framework with temporary storage, suspends the job manager and starts the
 * plug-in once for the whole class, as HostExample does. The tests share that plug-in and what it
 * has done, so they run in order. First, launch preferences are written and the Swing factory gets
 * registered. Next, the refused licence switches JxBrowser off in the saved file. Last, stopping
 * the plug-in closes an engine and its browser.
 */
package com.tallarix.jxb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.graphnav.GNActivator;
import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider;
import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider.BrowserType;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;

import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Jobs 1 to 3: the plug-in started and stopped as the host does it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JxBrowserPluginTest {
	private static JxBrowserPlugin plugin;
	private static BundleContext context;

	@BeforeAll
	static void startAsTheHost() throws Exception {
		TestHost.display();
		Framework framework = new EquinoxFactory().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
		framework.start();
		context = framework.getBundleContext();
		// No workbench is running, so the job manager is suspended as in HostExample.
		Job.getJobManager().suspend();
		plugin = new JxBrowserPlugin();
		plugin.start(context);
	}

	@Test
	@Order(1)
	void firstLaunchWritesThePreferencesAndTheSwingFactoryIsRegistered() throws Exception {
		IPreferenceStore preferences = GNActivator.getDefault().getPreferenceStore();
		assertTrue(preferences.getBoolean(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_INITIALIZED));
		assertTrue(preferences.contains(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED));

		// Registration ends asynchronously, so the provider is polled while Swing and SWT events
		// run.
		plugin.runRegistrations(context);
		BrowserElementFactoryProvider provider = BrowserElementFactoryProvider.getInstance();
		TestHost.runEventsUntil(() -> provider.getBrowserFactory(BrowserType.CHROMIUM) != null);
		assertInstanceOf(JxBrowserSwingElementFactory.class, provider.getBrowserFactory(BrowserType.CHROMIUM));
	}

	@Test
	@Order(2)
	void refusedLicenceTurnsJxBrowserOffAndSavesIt() throws Exception {
		JxBrowserEngineManager manager = JxBrowserEngineManager.getDefault();
		// Reads the preferences file on disk directly, so the check sees what was saved and not
		// only what is in the in-memory store.
		PreferenceStore saved = new PreferenceStore(TestHost.PREFERENCES.toString());
		TestHost.runEventsUntil(() -> {
			try {
				// The load fails until the file exists, which counts as not yet saved. Polling
				// continues until the key is present and false.
				saved.load();
			} catch (Exception e) {
				return false;
			}
			return saved.contains(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED)
					&& !saved.getBoolean(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED);
		});
		assertTrue(manager.getInitializationComplete());
		assertFalse(manager.getJxBrowserEnabled());
		assertNull(manager.getJxEngine());
	}

	@Test
	@Order(3)
	void stopClosesTheEngineAndItsBrowsers() throws Exception {
		// The refused licence left no engine, so a fresh one is handed in to check that stop
		// closes both the engine and a browser it made.
		Engine engine = TestHost.handEngineToManager();
		Browser browser = engine.newBrowser();
		plugin.stop(context);
		assertTrue(engine.isClosed());
		assertTrue(browser.isClosed());
	}
}
