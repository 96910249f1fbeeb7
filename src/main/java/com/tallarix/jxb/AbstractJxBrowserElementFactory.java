/*
 * Supplies JxBrowser-specific parts to the shared browser factory: a dispose panel that closes its
 * browser, a preferences subpage, and a disabled state tied to the engine manager's enabled flag.
 */
package com.tallarix.jxb;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractBrowserDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractSWTStyleBrowserElementFactory;
import com.tallarix.rice.graphnav.extendedtags.browsers.IBrowserPreferencesSubpage;

import java.awt.Component;

/**
 * Abstract browser element factory which configures default settings for
 * JxBrowser Swing and SWT implementations.
 * 
 */
public abstract class AbstractJxBrowserElementFactory extends
		AbstractSWTStyleBrowserElementFactory {

	@Override
	public AbstractBrowserDisposePanel createBrowserDisposePanel(
			IStyledElementContext<Component> ctx) {
		// The panel starts without a browser; it reads the browser and component from its client
		// properties.
		return new JxBrowserDisposePanel(ctx, getBackgroundImage());
	}

	@Override
	public boolean isFactoryDisabled() {
		// The flag is read from preferences when the manager is first created, and cleared if
		// building the engine fails.
		return !JxBrowserEngineManager.getDefault().getJxBrowserEnabled();
	}

	@Override
	public IBrowserPreferencesSubpage getPreferenceSubpage() {
		return new JxBrowserPreferencesSubpage();
	}
}
