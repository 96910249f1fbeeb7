/*
 * Checks the engine manager rules that the "browser" tag registration relies on. The tag maps to
 * JxBrowserElementFactory when an engine is present and to BrowserStyleElementFactory when it is
 * not. getJxEngine stays null until the initialization flag is set. A missing enabled key reads as
 * disabled. Manager state is set through reflection on the shared default instance, so each test
 * sets every field it depends on.
 */
package com.tallarix.jxb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.rice.graphnav.GNActivator;
import com.tallarix.rice.graphnav.extendedtags.BrowserStyleElementFactory;
import com.teamdev.jxbrowser.engine.Engine;

import java.lang.reflect.Constructor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 8, and the engine manager's rules the jobs rest on.
 */
class JxBrowserEngineManagerTest {
	private final DefaultElementFactory tags = DefaultElementFactory.getDefault();

	@BeforeAll
	static void startHost() {
		TestHost.display();
	}

	@Test
	void browserTagIsJxBrowserWithAnEngineAndTheFallbackWithout() throws Exception {
		TestHost.handEngineToManager();
		// The factory is chosen when register is called, so the registration is repeated after the
		// engine is removed. Each unregister leaves no factory for the tag.
		DefaultBrowserElementFactoryHandler.registerDefaultBrowserFactory();
		assertInstanceOf(JxBrowserElementFactory.class, tags.getElementFactory("browser"));
		DefaultBrowserElementFactoryHandler.unregisterDefaultBrowserFactory();
		assertNull(tags.getElementFactory("browser"));

		TestHost.setManagerField("jxEngine", null);
		DefaultBrowserElementFactoryHandler.registerDefaultBrowserFactory();
		assertInstanceOf(BrowserStyleElementFactory.class, tags.getElementFactory("browser"));
		DefaultBrowserElementFactoryHandler.unregisterDefaultBrowserFactory();
		assertNull(tags.getElementFactory("browser"));
	}

	@Test
	void engineIsNullUntilInitializationCompletes() throws Exception {
		Engine engine = TestHost.handEngineToManager();
		// With the engine in place but the initialization flag false, the manager hides the engine
		// and validation fails. Setting the flag back returns the very same engine.
		TestHost.setManagerField("initializationComplete", false);
		JxBrowserEngineManager manager = JxBrowserEngineManager.getDefault();
		assertNull(manager.getJxEngine());
		assertFalse(manager.validateEngineInitialization());

		TestHost.setManagerField("initializationComplete", true);
		assertSame(engine, manager.getJxEngine());
	}

	@Test
	void missingEnabledKeyCountsAsDisabled() throws Exception {
		IPreferenceStore preferences = GNActivator.getDefault().getPreferenceStore();
		preferences.setValue(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_INITIALIZED, true);
		// Resetting the enabled key to its default removes it from the store, which the next
		// assertion confirms.
		preferences.setToDefault(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED);
		assertFalse(preferences.contains(JxBrowserPreferencesSubpage.PROP_JX_BROWSER_ENABLED));

		// The private constructor builds a new manager that reads the store as it is now, instead
		// of using the shared default instance.
		Constructor<JxBrowserEngineManager> launch = JxBrowserEngineManager.class.getDeclaredConstructor();
		launch.setAccessible(true);
		assertFalse(launch.newInstance().getJxBrowserEnabled());
	}
}
