/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.view.swt;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Point;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The SWT view of a browser. It draws nothing; a menu-detect asks the browser for its context
 * menu at the point in the view, and the view's own menu is not shown.
 */
public final class BrowserView extends Composite {

	private BrowserView(Composite parent, Browser browser) {
		super(parent, SWT.NONE);
		addListener(SWT.MenuDetect, event -> {
			event.doit = false;
			org.eclipse.swt.graphics.Point location = toControl(event.x, event.y);
			browser.showContextMenu(new Point(location.x, location.y));
		});
	}

	public static BrowserView newInstance(Composite parent, Browser browser) {
		return new BrowserView(parent, browser);
	}
}
