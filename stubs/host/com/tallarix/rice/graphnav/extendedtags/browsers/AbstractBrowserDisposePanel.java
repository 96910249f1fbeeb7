/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags.browsers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.rice.graphnav.extendedtags.SWTDisposePanel;

import java.awt.Component;
import java.awt.Image;

/**
 * The panel of a browser element. The host records the panel's visibility and hands it on to
 * the browser's component.
 */
public abstract class AbstractBrowserDisposePanel extends SWTDisposePanel implements IMustBeClosed, IUrlAcceptor {
	private static final long serialVersionUID = 1L;
	protected boolean isClosed;
	private boolean componentVisibility = true;
	private transient Object swtComponent;

	protected AbstractBrowserDisposePanel(IStyledElementContext<Component> ctx, Image backgroundImage) {
	}

	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public abstract void close();

	@Override
	public abstract void setUrl(String url);

	protected abstract void updateComponentVisibility(boolean setVisible);

	public boolean getComponentVisiblity() {
		return componentVisibility;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		componentVisibility = visible;
		updateComponentVisibility(visible);
	}

	/**
	 * Keeps the browser's SWT view.
	 */
	public void setComponent(Object component) {
		swtComponent = component;
	}

	public Object getSWTComponent() {
		return swtComponent;
	}
}
