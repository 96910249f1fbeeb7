package com.tallarix.jxb;

import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider;

import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Main plugin
 * 
 */
public class JxBrowserPlugin extends AbstractUIPlugin {
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.tallarix.jxb"; //$NON-NLS-1$
	/**
	 * Creating the manager here reads the preferences as soon as this class loads, before start()
	 * runs.
	 */
	private static final JxBrowserEngineManager engineManager = JxBrowserEngineManager.getDefault();
	private static final BrowserElementFactoryProvider.BrowserType chromiumBrowserType = BrowserElementFactoryProvider.BrowserType.CHROMIUM;
	private BundleContext context;
	private volatile boolean cancelInitialization;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
		engineManager.startInitializationThread();

		Job registrationJob = new Job("Register Tags/Editors") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// Until the workbench is running the job reschedules itself and returns OK,
				// polling until it can register.
				if (!PlatformUI.isWorkbenchRunning()) {
					schedule();
				} else
					SwingUtilities.invokeLater(() -> runRegistrations(context));

				return Status.OK_STATUS;
			}
		};
		registrationJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Set before closing the engine so queued runRegistrations() calls stop retrying and no
		// factory is registered during shutdown.
		cancelInitialization = true;
		engineManager.cancelInitialization();
		engineManager.closeJxEngine();
		context = null;
		super.stop(bundleContext);
	}

	/**
	 * Perform registrations for the JxBrowser element factory once the JxBrowser 
	 * engine has been initialized and this is running on the event dispatch thread;
	 * otherwise retry later on the event dispatch thread.
	 * @param bundleContext Context of bundle used to run registrations on an 
	 * event dispatch thread.
	 */
	public void runRegistrations(BundleContext bundleContext) {
		if (cancelInitialization) {
			return;
		}

		// Registration needs the event dispatch thread and a finished engine initialization;
		// otherwise it requeues itself on the event dispatch thread, repeating until both hold or
		// the plugin stops.
		if (SwingUtilities.isEventDispatchThread() && engineManager.getInitializationComplete()) {
			BrowserElementFactoryProvider browserFactory = BrowserElementFactoryProvider.getInstance();
			if (browserFactory != null) {
				// macOS uses the SWT element factory; the engine there also uses
				// hardware-accelerated rendering.
				if (Platform.getOS().equals("macosx")) {
					browserFactory.addBrowserFactory(chromiumBrowserType, new JxBrowserSWTElementFactory());
				} else {
					// On Windows and Linux, use the Swing element factory
					browserFactory.addBrowserFactory(chromiumBrowserType, new JxBrowserSwingElementFactory());
				}
			}
		} else {
			SwingUtilities.invokeLater(() -> {
				runRegistrations(bundleContext);
			});
		}
	}
}
