package com.tallarix.jxb;

import com.tallarix.common.oglml.context.StyledElementContext;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.graphnav.GNActivator;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.TestEngines;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.application.Platform;

import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;

/**
 * What the host sets up before the plug-in runs, as the tests need it: a temporary GN preference
 * file, JavaFX and then the SWT display on the main thread, and engines behind the licence gate.
 */
public final class TestHost {
	public static final Path PREFERENCES;
	private static Display display;

	static {
		try {
			// Reserves a unique name, then deletes the file, so GN starts as on a first launch
			// with no preferences written.
			PREFERENCES = Files.createTempFile("gn", ".prefs");
			Files.delete(PREFERENCES);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// Set when this class loads, so the store GNActivator makes afterwards uses this file.
		System.setProperty(GNActivator.PREFERENCES_FILE_PROPERTY, PREFERENCES.toString());
	}

	private TestHost() {
	}

	/**
	 * One display per JVM, made lazily in the same order as the host: JavaFX first, then the GDK
	 * lock released, then the display.
	 */
	public static synchronized Display display() {
		if (display == null) {
			System.setProperty("javafx.embed.isEventThread", "true");
			Platform.startup(() -> { });
			Platform.setImplicitExit(false);
			GDK.gdk_threads_leave();
			display = new Display();
		}
		return display;
	}

	/**
	 * Runs the Swing and SWT event queues until the condition holds; fails after ten seconds.
	 */
	public static void runEventsUntil(BooleanSupplier condition) throws Exception {
		// Ten seconds, 10000 ms, from now.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// An empty task waits until Swing has run whatever was queued before it. This throws
			// if called on the Swing event thread.
			SwingUtilities.invokeAndWait(() -> { });
			// readAndDispatch works only on the display's thread, so callers must be on the thread
			// that first called display().
			while (display().readAndDispatch()) {
				// drain
			}
			// Checked only after both queues are drained, so the condition sees the effects of the
			// queued events.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The condition did not hold in time.");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Hands a stand-in engine to the engine manager as a completed initialization would.
	 */
	public static Engine handEngineToManager() throws Exception {
		Engine engine = TestEngines.newEngine();
		// Fields are named by string: renaming one in the manager makes this fail with
		// NoSuchFieldException at run time.
		setManagerField("jxEngine", engine);
		setManagerField("jxBrowserEnabled", true);
		// Set last, so getJxEngine gives the engine only once everything is in place.
		setManagerField("initializationComplete", true);
		return engine;
	}

	public static void setManagerField(String name, Object value) throws Exception {
		Field field = JxBrowserEngineManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(JxBrowserEngineManager.getDefault(), value);
	}

	public static StyledElementContext<Component> context(boolean deviceOnline) {
		return new StyledElementContext<>(TestHost.class.getResource("page.html"), new Device(deviceOnline, true));
	}

	public static Element element(String xml) throws Exception {
		// A plain DOM parse of the given text, without namespaces.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}
}
