/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags.browsers;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.rice.graphnav.extendedtags.SWTDisposePanel;

import java.awt.Component;
import java.awt.Image;
import java.net.MalformedURLException;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * A browser element whose content is SWT: the host makes the panel and a composite on the SWT
 * display's thread, and the factory fills the composite.
 */
public abstract class AbstractSWTStyleBrowserElementFactory implements IStyledElementFactory {

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		AbstractBrowserDisposePanel panel = createBrowserDisposePanel(context);
		OGLMLException[] failure = new OGLMLException[1];
		Display display = Display.getDefault();
		display.syncExec(() -> {
			Shell composite = new Shell(display);
			composite.setLayout(new FillLayout());
			try {
				createSWTComponents(panel, composite, element, context);
			} catch (OGLMLException e) {
				failure[0] = e;
			}
			composite.layout();
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return new Component[] { panel };
	}

	/**
	 * @return a blank url as it is, else the fixed url resolved against the context
	 */
	protected String getFixedURL(String url, IStyledElementContext<Component> context) throws OGLMLException {
		if (url == null || url.isBlank()) {
			return url;
		}
		try {
			return ContextUtils.getFromPath(context, StringFixerRegistry.getSingleton().fixID(url, context)).toString();
		} catch (MalformedURLException e) {
			throw new OGLMLException(e.getMessage());
		}
	}

	/**
	 * The host's panels have no background image here.
	 */
	protected Image getBackgroundImage() {
		return null;
	}

	public abstract AbstractBrowserDisposePanel createBrowserDisposePanel(IStyledElementContext<Component> context);

	protected abstract void createSWTComponents(SWTDisposePanel swingParent, Composite parent, Element element,
			IStyledElementContext<Component> context) throws OGLMLException;

	public abstract boolean isFactoryDisabled();

	public abstract IBrowserPreferencesSubpage getPreferenceSubpage();
}
