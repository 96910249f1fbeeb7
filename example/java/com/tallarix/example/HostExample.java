/* Plays the graph-nav host, which cannot be had here: starts the plug-in as the host does, then
 * shows a custom panel's browser element and the GN preferences subpage. */
package com.tallarix.example;

import com.tallarix.common.oglml.context.StyledElementContext;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.gear.device.Device;
import com.tallarix.jxb.JxBrowserPlugin;
import com.tallarix.rice.graphnav.GNActivator;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractSWTStyleBrowserElementFactory;
import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider;
import com.tallarix.rice.graphnav.extendedtags.browsers.IBrowserPreferencesSubpage;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javafx.application.Platform;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;

/**
 * Starts the plug-in the way the graph-nav host does, then keeps one SWT event loop running on the
 * main thread until both the Swing panel window and the preferences shell are gone.
 */
public final class HostExample {

	private HostExample() {
	}

	/**
	 * @param args an optional panel file; the one beside this class by default
	 */
	public static void main(String[] args) throws Exception {
		// JavaFX before the SWT display, sharing the main thread and its event loop; started here,
		// it keeps the GDK lock that the display takes next.
		System.setProperty("javafx.embed.isEventThread", "true");
		// The empty runnable only starts the JavaFX toolkit, and the event-thread property set
		// just above must already be in place when it starts.
		Platform.startup(() -> { });
		// Keeps the JavaFX toolkit alive while no JavaFX window is open, which is the usual state
		// here.
		Platform.setImplicitExit(false);
		// Gives back the GDK lock that the JavaFX start holds, so the Display constructor on the
		// next line can take it.
		GDK.gdk_threads_leave();
		Display display = new Display();
		// A preferences file given on the command line is kept. Otherwise the store lives under
		// target in the working directory, and this is set ahead of plugin.start, which already
		// writes preferences on first launch.
		if (System.getProperty(GNActivator.PREFERENCES_FILE_PROPERTY) == null) {
			System.setProperty(GNActivator.PREFERENCES_FILE_PROPERTY, Path.of("target", "example-gn.prefs").toString());
		}

		// A new temporary storage directory on each run means no bundle cache carries over from a
		// previous run.
		Framework framework = new EquinoxFactory().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("gn-osgi").toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		// No workbench runs here: the host's registration job would wait for one forever.
		Job.getJobManager().suspend();
		JxBrowserPlugin plugin = new JxBrowserPlugin();
		// start must come before runRegistrations, in the same order JxBrowserPluginTest follows.
		plugin.start(context);
		plugin.runRegistrations(context);

		BrowserElementFactoryProvider provider = BrowserElementFactoryProvider.getInstance();
		// The Chromium factory is registered asynchronously, so the loop keeps dispatching display
		// events. It sleeps 10 ms when the queue is empty instead of calling display.sleep, so the
		// provider is checked again even if no SWT event arrives.
		while (provider.getBrowserFactory(BrowserElementFactoryProvider.BrowserType.CHROMIUM) == null) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		while (display.readAndDispatch()) {
			// runs what the engine start left for the display thread
		}
		AbstractSWTStyleBrowserElementFactory factory = provider.getBrowserFactory(BrowserElementFactoryProvider.BrowserType.CHROMIUM);

		// A command-line argument is read as a file path and turned into a URL. Without one,
		// panel.xml is loaded as a resource from this class's package.
		URL panel = args.length > 0 ? Path.of(args[0]).toUri().toURL() : HostExample.class.getResource("panel.xml");
		Element element = ParserWithInput.getParserWithInput().getParser().parseURI(panel.toString()).getDocumentElement();
		// The panel URL becomes the context's base for relative references. The first Device flag
		// is the online flag that TestHost.context passes, and WebgetTest shows that an offline
		// device loads nothing.
		Component[] components = factory.getStyledElement(element, new StyledElementContext<>(panel, new Device(true, true)));
		// This is an atomic flag because the Swing event thread writes it and the main-thread loop
		// below reads it.
		AtomicBoolean windowOpen = new AtomicBoolean(true);
		SwingUtilities.invokeLater(() -> {
			JFrame window = new JFrame("Custom panel: " + panel);
			window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// After clearing the flag, wake rouses a display.sleep in the main loop so it
					// checks its condition again.
					windowOpen.set(false);
					display.wake();
				}
			});
			for (Component component : components) {
				window.add(component);
			}
			window.setSize(640, 480);
			window.setVisible(true);
		});

		Shell shell = new Shell(display);
		shell.setText("GN preferences: browsers");
		shell.setLayout(new GridLayout(2, true));
		// The subpage adds its controls to the two-column grid of this shell.
		IBrowserPreferencesSubpage subpage = factory.getPreferenceSubpage();
		subpage.appendContents(shell);
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.addListener(SWT.Selection, event -> {
			// savePrefs copies the widget values into the GN store, and save then writes the store
			// to the preferences file. The IOException is wrapped because an SWT listener cannot
			// throw checked exceptions.
			subpage.savePrefs();
			try {
				((IPersistentPreferenceStore) GNActivator.getDefault().getPreferenceStore()).save();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// JxBrowserPreferencesTest shows that checkRestart reports a change only once, so this
			// message appears once per change.
			if (subpage.checkRestart()) {
				MessageBox restart = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				restart.setText("Restart Required");
				restart.setMessage("Restart the host for the change to take effect.");
				restart.open();
			}
			shell.close();
		});
		shell.pack();
		shell.open();

		// The loop ends only when both the shell is disposed and the Swing window has closed.
		// Either one still open keeps events running.
		while (!shell.isDisposed() || windowOpen.get()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The plug-in stops first, which closes the engine and its browsers, then the framework
		// stops, and the display is disposed last.
		plugin.stop(context);
		framework.stop();
		display.dispose();
		// Ends the JVM, which the Swing toolkit threads and the JavaFX platform (kept alive by
		// setImplicitExit(false)) would otherwise keep running.
		System.exit(0);
	}
}
