package com.tallarix.jxb;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractBrowserDisposePanel;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Component;
import java.awt.Image;

import javax.swing.SwingUtilities;

/**
 * A panel that holds a {@link Browser} and its Swing Component as client
 * properties. Closing the panel closes the browser, and the visibility of the
 * component follows the panel.
 * 
 */
public class JxBrowserDisposePanel extends AbstractBrowserDisposePanel {

	private static final long serialVersionUID = -3686077738165795509L;

	/**
	 * The key used to store the Browser with this Swing component as a client
	 * property
	 */
	public static final String BROWSER_CLIENT_PROPERTY = "Browser";

	/**
	 * The key used to store the browser's Swing Component as a client
	 * property
	 */
	public static final String COMPONENT_CLIENT_PROPERTY = "Component";

	protected JxBrowserDisposePanel(IStyledElementContext<Component> ctx,
			Image backgroundImage) {
		super(ctx, backgroundImage);
		setOpaque(false);
	}

	@Override
	public void close() {
		// The close runs later on the event dispatch thread, so isClosed is set only when the
		// queued task runs, not when close() returns.
		SwingUtilities.invokeLater(() -> {
			isClosed = true;
			Browser browser = getBrowser();
			// The browser is a client property that may not be set yet, or may already be closed
			// along with the engine, so both cases are skipped.
			if (browser == null || browser.isClosed()) {
				return;
			}
			browser.close();
		});
	}

	@Override
	protected void updateComponentVisibility(boolean setVisible) {
		Component component = getComponent();
		if (component == null) {
			return;
		}
		component.setVisible(setVisible);
		// Revalidate so the layout accounts for the component being shown or hidden.
		validate();
	}

	@Override
	public void setUrl(String browserURL) {
		Browser browser = getBrowser();
		// Loading a URL is silently dropped when no open browser is attached to the panel.
		if (browser == null || browser.isClosed()) {
			return;
		}
		browser.navigation().loadUrl(browserURL);
	}

	private Browser getBrowser() {
		return (Browser) getClientProperty(BROWSER_CLIENT_PROPERTY);
	}

	private Component getComponent() {
		return (Component) getClientProperty(COMPONENT_CLIENT_PROPERTY);
	}
}
